/*
 * Hosts one form page built by a FormManager and ties it to shared static state in Intermediate,
 * FormManager and DataCenter. onCreate sets the layout, calls Intermediate.Launch, takes the
 * loader view and builds the manager. onResume repeats the Launch call, points
 * FormManager.targetID back at this page and resumes the manager. Back trims the page's data when
 * leaving and sets Intermediate.returning, which the form resumed next reads to play the reverse
 * slide. On an intro page outside edit mode, CheckLocation waits for a fix accurate to 50 meters
 * and compares it with the customer's stored coordinates before unlocking the form.
 */
package com.ralvatec.pepsidrc;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;

import com.ralvatec.pepsidrc.Library.LocationHandler;
import com.ralvatec.pepsidrc.Library.ResponseListener;
import com.ralvatec.pepsidrc.Library.Support;

public class Form extends AppCompatActivity
{

    /**
     * Static, so both flags are shared by every Form instance; UpdateShelfImage1 reads them
     * together.
     */
    public static boolean           topFruitActive  = false;
    public static boolean           lacnorActive    = false;

    /**
     * Static and reassigned in each onCreate, so it holds the loader of the most recently created
     * form.
     */
    public static RelativeLayout    loader;

    /**
     * Stays null if anything in onCreate throws before it is built; Back and onResume would then
     * throw on it, and they only log the error.
     */
    private FormManager             manager;
    private Activity                activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form);

        try
        {
            // Kept so the anonymous listeners below can call finish on this activity.
            activity = this;
            Intermediate.Launch(this);
            loader = findViewById(R.id.loader);
            manager = new FormManager(this);
        }

        catch (Exception e)
        {
            Support.Log("Failed to Generate Form: ", e.toString());
        }
    }

    // manage back button pressed
    private boolean Back(final boolean FORCED)
    {

        // The return value tells onBackPressed whether the default back handling (which finishes
        // the activity) should run; it is false only on the intro confirmation path.
        boolean VALUE = true;

        try
        {

            if(manager.type == FormTypes.intro)
            {

                // The intro waits for the dialog: Confirm finishes the form, Cancel leaves it open.
                VALUE = false;

                Support.Dialog("Exit", "All additions / changes will be lost\nDo you wish to proceed?", "Confirm", "Cancel", new ResponseListener()
                {
                    @Override
                    public void Response()
                    {
                        Intermediate.returning = true;
                        activity.finish();
                    }
                }, new ResponseListener(), false);
            }

            else
            {

                // The menu and the summaries neither discard the current page's data set nor step
                // targetID back; every other page type does both.
                if(manager.type != FormTypes.menu && manager.type != FormTypes.summary && manager.type != FormTypes.editSummary)
                {
                    // Only an incomplete page gives up its data set and its share of currentSize;
                    // a completed page keeps both when the user steps back.
                    if(!DataCenter.pages.get(manager.id).complete)
                    {
                        FormManager.currentSize--;
                        DataCenter.RemoveDataSet(manager.id);
                    }

                    FormManager.targetID--;
                }

                Intermediate.returning = true;

                // onBackPressed passes false, so on that path the finish comes from
                // super.onBackPressed once Back returns true.
                if(FORCED) {activity.finish();}
            }

        }

        catch (Exception e)
        {
            Support.Log("Form Back Failed: ", e.toString());
        }

        return VALUE;
    }

    @Override
    public void onBackPressed()
    {
        // Skipped only when Back returns false, which leaves the intro open until its dialog is
        // answered.
        if(Back(false)) {super.onBackPressed();}
    }

    @Override
    protected void onResume()
    {
        try
        {

            // While the flag is set, each form that resumes finishes at once instead of redrawing.
            if(Intermediate.returnToMain) {activity.finish();}

            else
            {

                Intermediate.Launch(activity);
                // Resets targetID to this page's id, so decrements made by the page that just
                // closed do not carry over.
                FormManager.targetID = manager.id;
                manager.Resume();

                // The flag is set by the form that closed; clearing it here makes the reverse
                // animation play once per return.
                if(Intermediate.returning)
                {
                    Intermediate.returning = false;
                    Support.SetPendingAnimations(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
                }

                if(manager.type == FormTypes.intro && !DataCenter.editMode)
                {
                    // Starts tracking only when a request is pending and no listener is running
                    // yet.
                    if(FormManager.locationRequest && !FormManager.locationSeeking) {CheckLocation();}
                }
            }
        }

        catch (Exception e)
        {
            Support.Log("Form Resume Failed: ", e.toString());
        }

        // Runs even when the block above failed, since the exception is caught first.
        super.onResume();
    }

    private void UpdateShelfImage1()
    {
        // Index is size minus 4, so with 10 objects it changes the object at index 6; the list
        // needs at least 4 entries.
        if(!topFruitActive && !lacnorActive) {manager.objects.get(manager.objects.size() - 4).essential = true;}
        else {manager.objects.get(manager.objects.size() - 4).essential = false;}
    }

    private void CheckLocation()
    {
        if(!DataCenter.editMode)
        {
            // Set before the settings check, so if that check fails and no listener starts,
            // locationSeeking stays false and the next onResume of the intro tries again.
            FormManager.locationRequest = true;

            if(LocationHandler.CheckLocationSettings())
            {
                if(!FormManager.locationSeeking)
                {

                    LocationHandler.StartListening(new ResponseListener()
                    {
                        @Override
                        public void Response(Location LOCATION)
                        {
                            try
                            {

                                Support.Log("Location: ", Double.toString(LOCATION.getAccuracy()));

                                // Accuracy is a radius in meters; coarser fixes are logged and
                                // ignored while listening goes on.
                                if(LOCATION.getAccuracy() <= 50)
                                {
                                    // Ensures only the first accurate fix is compared and stored,
                                    // even if another arrives before StopListening takes effect.
                                    if(!FormManager.locationFound)
                                    {
                                        FormManager.locationFound = true;
                                        LocationHandler.StopListening();

                                        Location targetLocation = new Location("");
                                        targetLocation.setLatitude(Intermediate.customer.getDouble("latitude"));
                                        targetLocation.setLongitude(Intermediate.customer.getDouble("longitude"));

                                        // distanceTo gives meters between the fix and the
                                        // customer's coordinates; for example, 72.4 opens the
                                        // dialog below, while 30 unlocks at once.
                                        double distance = targetLocation.distanceTo(LOCATION);
                                        Intermediate.locationDistance = Double.toString(distance);

                                        if(distance > 50)
                                        {
                                            // Yes keeps the measured position and unlocks just as
                                            // the in-range branch does; No sets returning and
                                            // closes the form, so the previous form slides back in
                                            // reverse.
                                            Support.Dialog("Out of Range", "You are more than 50 meters away\nfrom the target location\n\nAre you certain you're at the correct location?", "Yes", "No", new ResponseListener()
                                            {
                                                @Override
                                                public void Response()
                                                {

                                                    try
                                                    {
                                                        Intermediate.trueLatitude = Double.toString(LOCATION.getLatitude());
                                                        Intermediate.trueLongitude = Double.toString(LOCATION.getLongitude());
                                                        FormManager.locationLocked = false;
                                                    }

                                                    catch(Exception e)
                                                    {
                                                        Support.Log("New Location Response Failed: ", e.toString());
                                                    }

                                                }
                                            }, new ResponseListener()
                                            {
                                                @Override
                                                public void Response()
                                                {
                                                    try
                                                    {
                                                        Intermediate.returning = true;
                                                        activity.finish();
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        Support.Log("Bad Location Response Failed: ", e.toString());
                                                    }
                                                }
                                            }, false);
                                        }
                                        else
                                        {
                                            Intermediate.trueLatitude = Double.toString(LOCATION.getLatitude());
                                            Intermediate.trueLongitude = Double.toString(LOCATION.getLongitude());
                                            FormManager.locationLocked = false;
                                        }
                                    }
                                }
                            }

                            catch (Exception e)
                            {
                                Support.Log("Location Unlocking Failed: ", e.toString());
                            }
                        }
                    });

                    // Set right after registering, so later calls to onResume and CheckLocation do
                    // not register a second listener.
                    FormManager.locationSeeking = true;
                }
            }
        }
    }
}
