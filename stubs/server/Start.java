/*
 * The app's start here: the server stand-in on 127.0.0.1 and Main in Robolectric, as a user
 * would meet it on device auditor-device-1 with every permission granted and the password
 * entered. Prints what the customer list then shows. Run: mvn test -Dtest=Start
 */
package server;

import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatec.pepsidrc.Intermediate;
import com.ralvatec.pepsidrc.Main;
import com.ralvatec.pepsidrc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void Run() throws Exception
    {
        StubServer server = StubServer.Start();
        try
        {
            Main main = Host.Launch("auditor-device-1", server.Url(), true).get();
            ((EditText) main.findViewById(R.id.passwordInput)).setText("112233");
            main.findViewById(R.id.passwordButton).performClick();

            LinearLayout list = main.findViewById(R.id.customersList);
            Host.Until(() -> list.getChildCount() > 0);
            Host.Wait(1500);

            System.out.println("\n" + ((TextView) main.findViewById(R.id.topLeftMessage)).getText() + "    " + ((TextView) main.findViewById(R.id.topRightMessage)).getText());
            for(int a = 0; a < list.getChildCount(); a++)
            {
                LinearLayout row = (LinearLayout) list.getChildAt(a);
                int color = ((ColorDrawable) row.getBackground()).getColor();
                String status = color == Intermediate.completeColor ? "complete" : color == Intermediate.pendingColor ? "pending" : "to do";
                System.out.println(((TextView) row.getChildAt(0)).getText() + " | " + ((TextView) row.getChildAt(1)).getText() + " | " + status);
            }
            System.out.println();
        }
        finally
        {
            server.Stop();
        }
    }
}
