/*
 * Drives Main's customer list screen end to end under Robolectric. Each test launches the activity
 * through Session against a fresh test server, unlocks it with the password and checks the rows,
 * header texts, error panel, toasts, dialogs and started intents. Row statuses are read back from
 * row colours by Session.Row. Saved reports and status-2 log entries written by Pending decide
 * which rows show as pending. Asynchronous work is awaited with Host.Until, so the order of clicks
 * and waits in each test matters.
 */
package com.ralvatec.pepsidrc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.ralvatec.pepsidrc.Library.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends Session
{
    @Test
    public void StartShowsDeviceAndAsksForPermissions() throws Exception
    {
        // Launches without granting permissions (false), so Main must ask for them; get() takes
        // the activity out of the controller.
        main = Host.Launch(device, server.Url(), false).get();
        assertEquals("UDID: " + device, Text(R.id.topLeftMessage));

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // 769 is the request code Main's request carries, and the six names match
        // Host.permissions.
        assertEquals(769, request.requestCode);
        assertEquals(6, request.requestedPermissions.length);

        // Grants the first five and denies the last (-1), which must bring up the permission error
        // panel.
        main.onRequestPermissionsResult(769, request.requestedPermissions, new int[]{0, 0, 0, 0, 0, -1});
        assertTrue(Host.Until(() -> Error("Insufficient Permissions")));
    }

    @Test
    public void PasswordRefusesEmptyAndWrongThenUnlocks() throws Exception
    {
        Launch(device, server.Url());
        EditText input = main.findViewById(R.id.passwordInput);
        // The empty string and a wrong code both clear the field and turn its hint into the
        // refusal text.
        for(String wrong : new String[]{"", "123456"})
        {
            Password(wrong);
            assertEquals("", input.getText().toString());
            assertEquals("INVALID PASSWORD", input.getHint().toString());
        }
        // No customers are loaded before the right password.
        assertEquals(0, List().getChildCount());

        Unlock();
        assertTrue(Host.Until(() -> main.findViewById(R.id.passwordView).getVisibility() == View.GONE));
    }

    @Test
    public void ListShowsCustomersColouredByStatusWithLocalLogs() throws Exception
    {
        Launch(device, server.Url());
        // Pending comes before Unlock so the saved report and log already exist when the list is
        // built, making row C1002 pending.
        Pending("C1002", "102");
        Unlock();

        assertEquals(3, List().getChildCount());
        assertEquals("C1001 todo", Row(0));
        assertEquals("C1002 pending", Row(1));
        assertEquals("C2003 complete", Row(2));
        // Counts complete rows against all rows: only C2003 is complete here, so 1 of 3.
        assertEquals("(1/3) Customers", Text(R.id.topRightMessage));
        assertEquals("Auditor 17", Text(R.id.topLeftMessage));
        // Loading the list also caches the customer data in the data folder.
        assertTrue(FileManager.Read("customers", Intermediate.dataDirectory).contains("\"C2003\""));
    }

    @Test
    public void ListShowsServerRefusalAndUnreachableServer() throws Exception
    {
        // A device id the server doesn't know yields the server's refusal text in the error panel.
        Launch("unknown-device", server.Url());
        Password("112233");
        assertTrue(Host.Until(() -> Error("Cannot Display Customers")));
        assertEquals("Device unknown-device is not registered to an auditor", Text(R.id.errorMessage));

        // With the server stopped, the same launch and password fail at the network level instead.
        server.Stop();
        Launch(device, server.Url());
        Password("112233");
        assertTrue(Host.Until(() -> Error("Failed to Reach Server")));
    }

    @Test
    public void OfflineListComesFromCacheOrShowsNoConnectivity() throws Exception
    {
        Launch(device, server.Url());
        // With no active network and no cached file, Main cannot fetch or fall back, so it shows
        // the connectivity error.
        Offline();
        Password("112233");
        assertTrue(Host.Until(() -> Error("No Internet Connectivity")));

        // Seeds the customers cache by hand; status 1 shows as complete in the row checked below.
        FileManager.Write("customers", Intermediate.dataDirectory, "[{\"id\":\"9\",\"customerNumber\":\"X9\",\"customerName\":\"Cached Shop\",\"city\":\"Al Ain\",\"day\":\"Friday\",\"seq\":\"1\",\"status\":1,\"auditor_id\":\"5\",\"latitude\":\"24.2\",\"longitude\":\"55.7\"}]");
        // Relaunching resets the app's statics, so the list must come from this file.
        Launch(device, server.Url());
        Offline();
        Unlock();
        assertEquals("X9 complete", Row(0));
        assertEquals("(1/1) Customers", Text(R.id.topRightMessage));
    }

    @Test
    public void SearchKeepsRowsWhoseNumberContainsText() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        ((EditText) main.findViewById(R.id.searchBox)).setText("C2");
        assertTrue(Host.Until(() -> List().getChildCount() == 1));
        assertEquals("C2003 complete", Row(0));
    }

    @Test
    public void RefreshReloadsListAndNeedsNetwork() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        // Deleting the cache first proves the refresh click writes it again from the server.
        FileManager.Delete("customers", Intermediate.dataDirectory);
        main.findViewById(R.id.refreshButton).performClick();
        assertTrue(Host.Until(() -> !FileManager.Read("customers", Intermediate.dataDirectory).isEmpty()));
        assertTrue(Host.Until(() -> List().getChildCount() == 3));

        Offline();
        main.findViewById(R.id.refreshButton).performClick();
        // Offline, the toast shows at once, so no looper pumping is needed.
        assertEquals("No Internet Connection\nPlease try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void UpdateBringsNextDataSetWhenNothingPending() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        View update = main.findViewById(R.id.customersUpdateButton);
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();
        // Confirms the update dialog; the server's next data set has two customers, led by D3001,
        // and the button hides afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.Until(() -> List().getChildCount() == 2 && Row(0).equals("D3001 todo")));
        assertEquals(View.GONE, update.getVisibility());
    }

    @Test
    public void UpdateIsHiddenWhileReportsArePending() throws Exception
    {
        Launch(device, server.Url());
        // A single pending report is enough to hide the update button when the list is built.
        Pending("C1001", "101");
        Unlock();
        assertEquals(View.GONE, main.findViewById(R.id.customersUpdateButton).getVisibility());
    }

    @Test
    public void SendAllPostsPendingReportsThenSaysNonePending() throws Exception
    {
        Launch(device, server.Url());
        Pending("C1001", "101");
        Pending("C1002", "102");
        Unlock();
        assertEquals("C1001 pending", Row(0));
        // Counts Volley dispatcher threads before sending; a single RequestQueue starts four by
        // default, so sending both reports through two queues would add eight and fail the check
        // below.
        long dispatchers = Dispatchers();

        main.findViewById(R.id.sendAllButton).performClick();
        assertTrue(Host.Until(() -> server.reports.size() == 2 && Row(0).equals("C1001 complete") && Row(1).equals("C1002 complete")));
        assertTrue(Dispatchers() - dispatchers <= 4);
        assertEquals("(3/3) Customers", Text(R.id.topRightMessage));

        // A second click finds nothing left to send.
        main.findViewById(R.id.sendAllButton).performClick();
        assertEquals("No Pending Customers", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void RejectedReportStaysPending() throws Exception
    {
        Launch(device, server.Url());
        // The server rejects a report for customer 999, as the toast below shows, so the row must
        // stay pending.
        Pending("C1001", "999");
        Unlock();
        ((TextView) RowMenu(0).findViewById(R.id.button3)).performClick();
        assertTrue(Host.Until(() -> "Report Rejected From Server\nPlease try again later".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("C1001 pending", Row(0));
        // The loader overlay must hide again after the rejection.
        assertTrue(Host.Until(() -> Main.loader.getVisibility() == View.GONE));

        // With the server gone, the loader shows right after the click and hides once the failure
        // toast appears.
        server.Stop();
        ((TextView) RowMenu(0).findViewById(R.id.button3)).performClick();
        assertEquals(View.VISIBLE, Main.loader.getVisibility());
        assertTrue(Host.Until(() -> ShadowToast.getTextOfLatestToast().startsWith("Report Transmission Failed from Server")));
        assertTrue(Host.Until(() -> Main.loader.getVisibility() == View.GONE));
    }

    /** Volley's network threads now running. */
    static long Dispatchers()
    {
        // Counts live threads that are Volley NetworkDispatchers; each started RequestQueue adds
        // its own.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void RowLocationSendsGeoIntent() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        // Row 0 is C1001, and its menu's second button opens the map.
        Dialog menu = RowMenu(0);
        assertEquals("Location", ((TextView) menu.findViewById(R.id.button2)).getText().toString());
        menu.findViewById(R.id.button2).performClick();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The coordinates and the name in the query come from the server's first customer.
        assertEquals("geo:25.2048,55.2708?q=25.2048,55.2708 (Corner Market)", intent.getData().toString());
    }

    @Test
    public void RowSubmitPostsSavedReport() throws Exception
    {
        Launch(device, server.Url());
        Pending("C1002", "102");
        Unlock();
        TextView submit = RowMenu(1).findViewById(R.id.button3);
        assertEquals("Submit", submit.getText().toString());

        submit.performClick();
        assertTrue(Host.Until(() -> server.reports.size() == 1 && Row(1).equals("C1002 complete")));
        // The posted body is the saved file, so its customer field is the id given to Pending.
        assertEquals("102", server.reports.get(0).getString("customer"));
    }

    @Test
    public void BackOnListAsksToPressAgain() throws Exception
    {
        Launch(device, server.Url());
        // The first back press on the list only warns.
        main.onBackPressed();
        assertEquals("Press Again to Exit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ResumeRebuildsListWithSavedStatuses() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        // The report is saved after the list is built; with returning set, pausing and resuming
        // must rebuild the rows from the saved statuses.
        Pending("C1001", "101");
        Intermediate.returning = true;
        controller.pause().resume();
        assertTrue(Host.Until(() -> Row(0).equals("C1001 pending")));
    }
}
