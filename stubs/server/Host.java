/*
 * The host's part of a run, done here by Robolectric in place of a device: a fresh process (the
 * app's statics back at their first values), the device id, the six permissions, Main started,
 * the activity stack (Robolectric only records what an activity starts or finishes), and the
 * main looper pumped while the app's threads, timers and Volley answer.
 */
package server;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ralvatec.pepsidrc.CameraControl;
import com.ralvatec.pepsidrc.DataCenter;
import com.ralvatec.pepsidrc.Intermediate;
import com.ralvatec.pepsidrc.Main;
import com.ralvatec.pepsidrc.Library.Support;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host
{
    public static final String[] permissions = {
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
    private static final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Starts Main as a new process would, on the device udid, pointed at the server at url. */
    public static ActivityController<Main> Launch(String udid, String url, boolean granted) throws Exception
    {
        Set(Main.class, "errorActive", false);
        Set(Main.class, "permissionsGranted", false);
        Set(Main.class, "passwordActive", true);
        Set(Main.class, "refreshActive", false);
        Set(Main.class, "customersUpdateActive", false);
        Set(Support.class, "closeReady", false);
        Set(Support.class, "requestQueue", null);
        Set(CameraControl.class, "active", false);
        Intermediate.customers = null;
        Intermediate.meta = null;
        Intermediate.returning = false;
        Intermediate.returnToMain = false;
        DataCenter.editMode = false;

        Application application = RuntimeEnvironment.getApplication();
        Settings.System.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, udid);
        if(granted)
        {
            shadowOf(application).grantPermissions(permissions);
        }

        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Support.serverAPI = url;
        stack.clear();
        stack.add(controller);
        return controller;
    }

    /** Starts the activity that the app asked for last, over the one on top. */
    public static Activity Open() throws Exception
    {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        stack.get(stack.size() - 1).pause();
        ActivityController<? extends Activity> next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        stack.add(next);
        shadowOf(Looper.getMainLooper()).idle();
        return next.get();
    }

    /** Closes each finished activity on top and resumes the one below it; returns the top one. */
    public static Activity Settle()
    {
        shadowOf(Looper.getMainLooper()).idle();
        while(stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing())
        {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(stack.size() - 1).resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return stack.get(stack.size() - 1).get();
    }

    /** Pumps the main looper until the condition holds, for at most ten seconds. */
    public static boolean Until(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 10000;
        while(System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())
            {
                return true;
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
        return false;
    }

    /** Lets the app's timers (fades, delayed loads) run out. */
    public static void Wait(long milliseconds)
    {
        long deadline = System.currentTimeMillis() + milliseconds;
        Until(() -> System.currentTimeMillis() >= deadline);
    }

    private static void Set(Class<?> owner, String name, Object value) throws Exception
    {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
