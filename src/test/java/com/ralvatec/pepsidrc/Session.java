/*
 * Sets up and tears down each test. Before it, a test server starts and the app's PepsiDRC folder
 * on external storage is deleted, so no cache, logs or reports carry over between tests; after it,
 * the server stops. Subclasses launch Main through Host, then use the helpers to enter passwords,
 * seed pending reports, read rows and texts, open row menus and cut the network. Launch must run
 * before any helper that reads main.
 */
package com.ralvatec.pepsidrc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatec.pepsidrc.Library.FileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.Host;
import server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One fresh app session a test: the server stand-in, an empty device folder, Main's helpers. */
public abstract class Session
{
    static final String device = "auditor-device-1";
    StubServer server;
    ActivityController<Main> controller;
    Main main;
    /**
     * Collects log entries across Pending calls in one test, so each write keeps the earlier
     * entries.
     */
    JSONArray logs = new JSONArray();

    @Before
    public void Before() throws Exception
    {
        server = StubServer.Start();
        Delete(new File(Environment.getExternalStorageDirectory(), "PepsiDRC"));
    }

    @After
    public void After()
    {
        server.Stop();
    }

    /**
     * Deletes depth first, since File.delete removes only empty folders; listFiles gives null for
     * a plain file or a missing path, which ends the recursion.
     */
    static void Delete(File file)
    {
        File[] children = file.listFiles();
        for(int a = 0; children != null && a < children.length; a++)
        {
            Delete(children[a]);
        }
        file.delete();
    }

    void Launch(String udid, String url) throws Exception
    {
        // true grants all six permissions before Main starts.
        controller = Host.Launch(udid, url, true);
        main = controller.get();
    }

    void Password(String password)
    {
        ((EditText) main.findViewById(R.id.passwordInput)).setText(password);
        main.findViewById(R.id.passwordButton).performClick();
    }

    void Unlock() throws Exception
    {
        Password("112233");
        // Waits until the header shows the auditor and at least one row exists, which shows the
        // list has loaded.
        assertTrue(Host.Until(() -> Text(R.id.topLeftMessage).startsWith("Auditor") && List().getChildCount() > 0));
    }

    /** A saved report and a log entry with status 2, as the form leaves them. */
    void Pending(String number, String id) throws Exception
    {
        // Names the report file customer-<number> in the reports folder and stores the customer id
        // with an empty form.
        FileManager.Write("customer-" + number, Intermediate.reportsDirectory, new JSONObject().put("customer", id).put("customerForm", new JSONObject()).toString());
        logs.put(new JSONObject().put("id", number).put("status", 2));
        // Rewrites the whole logs file from the accumulated array each time.
        FileManager.Write("logs", Intermediate.dataDirectory, logs.toString());
    }

    String Text(int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    LinearLayout List()
    {
        return main.findViewById(R.id.customersList);
    }

    /** A row as "number status", status read from its colour. */
    String Row(int index)
    {
        LinearLayout row = (LinearLayout) List().getChildAt(index);
        // Each row's background must be a ColorDrawable; any colour other than the three known
        // ones reads as "?".
        int color = ((ColorDrawable) row.getBackground()).getColor();
        // Child 1 of a row holds the customer number.
        return ((TextView) row.getChildAt(1)).getText() + " " + (color == Intermediate.completeColor ? "complete" : color == Intermediate.pendingColor ? "pending" : color == Intermediate.whiteColor ? "todo" : "?");
    }

    boolean Error(String title)
    {
        // True only when the error panel is visible with exactly this title.
        return main.findViewById(R.id.errorView).getVisibility() == View.VISIBLE && Text(R.id.errorTitle).equals(title);
    }

    Dialog RowMenu(int index)
    {
        List().getChildAt(index).performClick();
        // Clicking a row opens a dialog, and the latest shown dialog is taken as its menu.
        return ShadowDialog.getLatestDialog();
    }

    void Offline()
    {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
