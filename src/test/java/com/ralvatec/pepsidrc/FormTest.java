/*
 * Runs the audit form end to end under Robolectric, building on the launch, unlock and row helpers
 * of Session. The helpers drive pages by the index of each field in FormManager.objects, supply
 * simulated location fixes and camera shots, and treat Host.Open as the activity a click just
 * started and Host.Settle as the activity left on top. The tests then check the saved report file,
 * backups, logs, server posts and customer row states, and the rules for location, required
 * fields, page limits, deletion and back navigation.
 */
package com.ralvatec.pepsidrc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvatec.pepsidrc.Library.FileManager;
import com.ralvatec.pepsidrc.Library.Support;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import server.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormTest extends Session
{
    /**
     * Registers a back-facing camera at id 0 so CameraControl has a camera to open.
     */
    @Before
    public void Camera()
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Reads Form's private manager field by reflection to reach the page's FormManager.
     */
    static FormManager Manager(Activity form) throws Exception
    {
        Field field = Form.class.getDeclaredField("manager");
        field.setAccessible(true);
        return (FormManager) field.get(form);
    }

    /**
     * The index is registration order: on the intro page 0 is the status spinner and 1 the sign
     * photo; on a cooler page 0 photo, 1 count, 2 grid.
     */
    static FormObject Object(Activity form, int index) throws Exception
    {
        return Manager(form).objects.get(index);
    }

    /**
     * Depth-first search for the first TextView, buttons and check boxes included, whose text
     * starts with prefix; returns null if none. A prefix such as "Cooler Pepsi (" matches whatever
     * the count.
     */
    static View Find(View view, String prefix)
    {
        if(view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix))
        {
            return view;
        }
        for(int a = 0; view instanceof ViewGroup && a < ((ViewGroup) view).getChildCount(); a++)
        {
            View found = Find(((ViewGroup) view).getChildAt(a), prefix);
            if(found != null)
            {
                return found;
            }
        }
        return null;
    }

    static Activity Tap(Activity form, String prefix) throws Exception
    {
        // Throws a NullPointerException if nothing matches the prefix.
        Find(form.findViewById(R.id.formContainer), prefix).performClick();
        return Host.Open();
    }

    static Activity Next(Activity form) throws Exception
    {
        form.findViewById(R.id.nextButton).performClick();
        // A display page finishes back to the menu, so the settled activity is returned; every
        // other Next starts a new Form.
        return form.isFinishing() ? Host.Settle() : Host.Open();
    }

    static void Pick(FormObject object, int position)
    {
        Spinner spinner = (Spinner) object.object;
        spinner.setSelection(position);
        // The listener is called directly so the position reaches the data set at once; the
        // position also serves as the row id.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    static void Fix(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A 5 m GPS fix stamped with the current wall and elapsed times; Settle lets the app
        // handle it.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.Settle();
    }

    /** Takes a photo through CameraControl and accepts it; returns the form. */
    static Activity Photo(FormObject field) throws Exception
    {
        // Tapping the field opens CameraControl; capture, then yes accepts the shot and returns to
        // the form.
        field.object.performClick();
        Activity camera = Host.Open();
        camera.findViewById(R.id.captureButton).performClick();
        camera.findViewById(R.id.yesButton).performClick();
        return Host.Settle();
    }

    Activity Audit(int row) throws Exception
    {
        // Button 1 of the row's menu starts the audit at the intro page.
        RowMenu(row).findViewById(R.id.button1).performClick();
        return Host.Open();
    }

    /** Intro with a fix at the customer, identification with a corrected name; returns the menu. */
    Activity ToMenu(int row) throws Exception
    {
        Activity form = Audit(row);
        // A fix at the customer's own coordinates avoids the Out of Range dialog the far fix in
        // IntroWaitsForLocationAndAsksWhenFar triggers.
        Fix(Intermediate.customer.getDouble("latitude"), Intermediate.customer.getDouble("longitude"));
        // Position 1 is "Open".
        Pick(Object(form, 0), 1);
        // Photo, then Next to identification, whose answers lead to the menu.
        return Identify(Next(Photo(Object(form, 1))));
    }

    Activity Identify(Activity form) throws Exception
    {
        // box2 is No, which reveals the correct-name input at index 1.
        Object(form, 0).choice.box2.performClick();
        ((EditText) Object(form, 1).object).setText("Corner Market LLC");
        // Position 2 is "Double Door"; the sticker answer No then keeps the sticker photo hidden.
        Pick(Object(form, 2), 2);
        Object(form, 3).choice.box2.performClick();
        return Next(form);
    }

    /** Promotion answered no, then the summary's button. */
    Activity Finish(Activity menu, String button) throws Exception
    {
        // Next from the menu opens promotion; answering No hides its fields, and Next opens the
        // summary.
        Activity form = Next(menu);
        Object(form, 0).choice.box2.performClick();
        form = Next(form);
        Find(form.findViewById(R.id.formContainer), button).performClick();
        return Host.Settle();
    }

    void Cooler(Activity menu) throws Exception
    {
        // Adds a new Cooler Pepsi page from the menu button.
        Activity form = Tap(menu, "Cooler Pepsi (");
        Photo(Object(form, 0));
        // Position 3 stores "2", so two shelf rows are shown and required.
        Pick(Object(form, 1), 3);
        String[][] values = {{"50", "30", "20"}, {"60", "40", "0"}};
        for(int a = 0; a < 2; a++)
        {
            for(int b = 0; b < 3; b++)
            {
                Object(form, 2).subInputs[a][b].setText(values[a][b]);
            }
        }
        // The second row sums 60 + 40 + 0 = 100.
        assertEquals("100 %", Object(form, 2).subTotals[1].getText().toString());
        // A finished display page returns to the same menu activity.
        assertEquals(menu, Next(form));
    }

    @Test
    public void NewAuditSavesReportAndRowTurnsPending() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        Activity menu = ToMenu(0);
        Cooler(menu);
        Activity floor = Tap(menu, "Floor Display Pepsi (");
        Photo(Object(floor, 0));
        ((EditText) Object(floor, 1).object).setText("12");
        Next(floor);
        // The menu was rebuilt on return and counts one of five Cooler Pepsi pages.
        assertTrue(Find(menu.findViewById(R.id.formContainer), "Cooler Pepsi (1/5)") != null);

        Activity form = Next(menu);
        // box1 is Yes, which reveals the promotion photo and description at indexes 1 and 2.
        Object(form, 0).choice.box1.performClick();
        Photo(Object(form, 1));
        ((EditText) Object(form, 2).object).setText("Two for one");
        form = Next(form);
        ((EditText) ((ViewGroup) form.findViewById(R.id.formContainer)).getChildAt(3)).setText("Shelves tidy");
        Find(form.findViewById(R.id.formContainer), "Save").performClick();
        assertEquals(main, Host.Settle());

        JSONObject report = new JSONObject(FileManager.Read("customer-C1001", Intermediate.reportsDirectory));
        JSONObject customerForm = report.getJSONObject("customerForm");
        assertEquals("no", customerForm.getString("isNameCorrect"));
        assertEquals("Corner Market LLC", customerForm.getString("correctName"));
        assertEquals("Shelves tidy", customerForm.getString("comment1"));
        // 55.0 equals the mean of the two Pepsi cells, 50 and 60.
        assertEquals("55.0", report.getJSONObject("report").getJSONObject("Cooler").getJSONArray("Pepsi").getJSONObject(0).getString("sharePepsi"));
        assertEquals("12", report.getJSONObject("report").getJSONObject("Floor").getJSONArray("Pepsi").getJSONObject(0).getString("quantity"));
        assertEquals("Two for one", report.getJSONObject("report").getJSONObject("Floor").getJSONArray("Promotion").getJSONObject(0).getString("promotionDescription"));
        assertEquals(1, new File(Support.rootDirectory + Intermediate.backupsDirectory).list().length);
        JSONArray logs = new JSONArray(FileManager.Read("logs", Intermediate.dataDirectory));
        assertEquals(2, logs.getJSONObject(logs.length() - 1).getInt("status"));
        // Save keeps the report local, so the row shows pending and nothing reaches the server.
        assertTrue(Host.Until(() -> Row(0).equals("C1001 pending")));
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void SubmittedAuditIsPostedAndRowTurnsComplete() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        Finish(ToMenu(1), "Submit");
        // Submit posts the report; the loop waits until the form is gone, one report arrived and
        // the row reads complete.
        assertTrue(Host.Until(() -> Host.Settle() == main && server.reports.size() == 1 && Row(1).equals("C1002 complete")));
        assertEquals("102", server.reports.get(0).getString("customer"));
    }

    @Test
    public void EditReopensSavedValuesAndSavingReplacesReport() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        Activity menu = ToMenu(0);
        Cooler(menu);
        Finish(menu, "Save");

        Activity form = Audit(0);
        // Reopening restores status "Open" and the sign photo as a bitmap.
        assertEquals(1, ((Spinner) Object(form, 0).object).getSelectedItemPosition());
        assertTrue(((ImageView) Object(form, 1).object).getDrawable() instanceof BitmapDrawable);
        form = Next(form);
        assertEquals("Corner Market LLC", ((EditText) Object(form, 1).object).getText().toString());
        // The saved "no" re-checks No.
        assertTrue(Object(form, 0).choice.box2.isChecked());
        menu = Next(form);
        assertTrue(Find(menu.findViewById(R.id.formContainer), "Cooler Pepsi (1/5)") != null);
        form = Tap(menu, "Cooler Pepsi #1");
        // Saved "2" is matched back to position 3.
        assertEquals(3, ((Spinner) Object(form, 1).object).getSelectedItemPosition());
        assertEquals("60", Object(form, 2).subInputs[1][0].getText().toString());
        // Restored row 1 sums 50 + 30 + 20.
        assertEquals("100 %", Object(form, 2).subTotals[0].getText().toString());
        // Backing out of a completed page keeps it, so the count stays 1/5.
        form.onBackPressed();
        assertEquals(menu, Host.Settle());
        assertTrue(Find(menu.findViewById(R.id.formContainer), "Cooler Pepsi (1/5)") != null);

        // Through promotion, whose saved No still passes, to the summary.
        form = Next(Next(menu));
        ((EditText) ((ViewGroup) form.findViewById(R.id.formContainer)).getChildAt(3)).setText("Edited");
        Find(form.findViewById(R.id.formContainer), "Save").performClick();
        assertEquals(main, Host.Settle());
        assertEquals("Edited", new JSONObject(FileManager.Read("customer-C1001", Intermediate.reportsDirectory)).getJSONObject("customerForm").getString("comment1"));
        // Saving an edit replaces the customer's report instead of adding another file.
        assertEquals(1, new File(Support.rootDirectory + Intermediate.reportsDirectory).list().length);

        // A report saved without the identification page: its display lands at index 1.
        JSONObject report = new JSONObject(FileManager.Read("customer-C1001", Intermediate.reportsDirectory));
        report.getJSONObject("customerForm").put("isNameCorrect", "");
        FileManager.Write("customer-C1001", Intermediate.reportsDirectory, report.toString());
        // Intro, identification answered again, then menu, promotion and summary.
        form = Next(Next(Identify(Next(Audit(0)))));
        Find(form.findViewById(R.id.formContainer), "Save").performClick();
        assertEquals(main, Host.Settle());
        report = new JSONObject(FileManager.Read("customer-C1001", Intermediate.reportsDirectory));
        // The cooler's second shelf Pepsi value survives under key shelf2Pepsi.
        assertEquals("60", report.getJSONObject("report").getJSONObject("Cooler").getJSONArray("Pepsi").getJSONObject(0).getString("shelf2Pepsi"));
    }

    @Test
    public void EditWithoutSavedReportAlerts() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        // Row 2 has no saved report, so editing it only shows a toast.
        RowMenu(2).findViewById(R.id.button1).performClick();
        assertEquals("Local Stored Data appears to be corrupted\nPlease try again later or deploy a backup", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void PhotoIsCapturedRejectedAndAccepted() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        Activity form = Audit(0);
        FormObject sign = Object(form, 1);
        sign.object.performClick();
        Activity camera = Host.Open();
        View capture = camera.findViewById(R.id.captureButton), controls = camera.findViewById(R.id.controls);

        // Capturing swaps the capture button for the yes/no controls; No swaps them back.
        capture.performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.GONE, capture.getVisibility());
        camera.findViewById(R.id.noButton).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.VISIBLE, capture.getVisibility());

        capture.performClick();
        camera.findViewById(R.id.yesButton).performClick();
        assertEquals(form, Host.Settle());
        assertTrue(((ImageView) sign.object).getDrawable() instanceof BitmapDrawable);
        // The accepted photo is stored under signPhoto in intro data set 0 and decodes to bytes.
        assertEquals(CameraControl.data, DataCenter.dataSets.get(0).get("signPhoto"));
        assertTrue(android.util.Base64.decode(CameraControl.data, 0).length > 0);
        Field field = CameraControl.class.getDeclaredField("camera");
        field.setAccessible(true);
        // Accepting releases the camera.
        assertTrue(shadowOf((Camera) field.get(null)).isReleased());
    }

    @Test
    public void IntroWaitsForLocationAndAsksWhenFar() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        Activity form = Audit(0);
        Pick(Object(form, 0), 1);
        Photo(Object(form, 1));
        form.findViewById(R.id.nextButton).performClick();
        // Next is refused before any fix arrives.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Awaiting your location"));

        Fix(25.2100, 55.2708);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Out of Range", shadowOf(dialog).getTitle().toString());
        // Accepting the far location unlocks the intro and records its latitude.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.Settle();
        assertFalse(FormManager.locationLocked);
        assertEquals("25.21", Intermediate.trueLatitude);
        assertTrue(Next(form) != form);
    }

    @Test
    public void NextStopsOnMissingPhotoAndShortShelfRow() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        Activity form = Audit(0);
        Fix(25.2048, 55.2708);
        Pick(Object(form, 0), 1);
        form.findViewById(R.id.nextButton).performClick();
        // The status is set but no sign photo, so the required photo stops Next.
        assertEquals("Sign Photo has not been taken", ShadowToast.getTextOfLatestToast());

        // Fresh session for the second case.
        Launch(device, server.Url());
        Unlock();
        Activity menu = ToMenu(0);
        form = Tap(menu, "Cooler Pepsi (");
        Photo(Object(form, 0));
        // Position 2 means one shelf, so a single 70 leaves that row short of 100.
        Pick(Object(form, 1), 2);
        Object(form, 2).subInputs[0][0].setText("70");
        form.findViewById(R.id.nextButton).performClick();
        assertEquals("Shelves Data Incomplete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(form.isFinishing());
    }

    @Test
    public void BackDiscardsUnfinishedPageKeepsFinishedAndConfirmsExit() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        Activity menu = ToMenu(0);
        Tap(menu, "Cooler Pepsi (").onBackPressed();
        assertEquals(menu, Host.Settle());
        // Backing out of a new, unfinished cooler drops its page, leaving intro and
        // identification.
        assertEquals(2, DataCenter.pages.size());
        assertTrue(Find(menu.findViewById(R.id.formContainer), "Cooler Pepsi (0/5)") != null);

        Cooler(menu);
        Tap(menu, "Cooler Pepsi #1").onBackPressed();
        assertEquals(menu, Host.Settle());
        // A completed cooler page survives backing out.
        assertEquals(3, DataCenter.pages.size());

        menu.onBackPressed();
        Host.Settle().onBackPressed();
        Activity intro = Host.Settle();
        // Back from the menu reaches identification, then the intro page.
        assertEquals(0, Manager(intro).type);
        intro.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        // Back on the intro asks to exit; confirming returns to the main screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main, Host.Settle());
    }

    @Test
    public void MenuStopsAtLimitAndDeletesPage() throws Exception
    {
        Launch(device, server.Url());
        Unlock();
        Activity menu = ToMenu(0);
        Activity form = Tap(menu, "Cooler Pokka (0/1)");
        Photo(Object(form, 0));
        // Position 1 means zero shelves, so the grid is not required.
        Pick(Object(form, 1), 1);
        Next(form);

        Find(menu.findViewById(R.id.formContainer), "Cooler Pokka (1/1)").performClick();
        assertEquals("Cooler Pokka limit has been reached", ShadowToast.getTextOfLatestToast());
        // A full type only alerts; no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ViewGroup row = (ViewGroup) Find(menu.findViewById(R.id.formContainer), "Cooler Pokka #1").getParent();
        // Child 1 of the row is the delete icon; deletion lowers both the page count and
        // currentSize and rebuilds the menu.
        row.getChildAt(1).performClick();
        assertEquals(2, DataCenter.pages.size());
        assertEquals(2, FormManager.currentSize);
        assertTrue(Find(menu.findViewById(R.id.formContainer), "Cooler Pokka (0/1)") != null);
    }
}
