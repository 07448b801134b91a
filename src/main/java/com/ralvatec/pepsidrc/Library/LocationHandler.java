/*
 * Streams location fixes from two sources at once: the fused provider from Google Play services,
 * and the platform LocationManager's network and GPS providers. Constructing an instance fills the
 * static manager and connects a GoogleApiClient, so it must happen after Support.Initialize and
 * before the static methods are used. StartListening registers both sources with one
 * ResponseListener and keeps the registrations in static fields, which StopListening later
 * removes. CheckLocationSettings checks GPS beforehand and prompts the user when it is off.
 */
package com.ralvatec.pepsidrc.Library;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.ralvatec.pepsidrc.Intermediate;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * The instance serves as the connection callback target for the GoogleApiClient; all other state
 * is static and shared across instances.
 */
public class LocationHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Current registrations, kept so StopListening can remove what StartListening added.
     */
    private static FusedLocationProviderClient locationClient;
    private static LocationCallback locationCallback;
    private static LocationManager locationManager;
    private static LocationListener locationListener;
    private static GoogleApiClient googleApiClient;

    public LocationHandler() {
        try {
            //noinspection ConstantConditions
            locationManager = (LocationManager) Support.activity.getSystemService(Context.LOCATION_SERVICE);
            googleApiClient = new GoogleApiClient.Builder(Support.activity)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            googleApiClient.connect();
        } catch (Exception e) {
            Support.Log("Failed to Generate Location Handler: ", e.toString());
        }
    }

    /**
     * Returns at once. When GPS is off it returns false, and the prompt is shown later on the UI
     * thread, so callers cannot wait on the user's choice here. If the constructor has not run,
     * the null manager throws, the error is logged and true is returned.
     */
    public static boolean CheckLocationSettings() {
        boolean settingsEnabled = true;
        try {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                settingsEnabled = false;
                Support.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The dialog cannot be dismissed by the back button or an outside
                            // touch. The user must pick Enable, which opens the system location
                            // settings, or Cancel, which flags Intermediate.returning and finishes
                            // the activity.
                            Support.Dialog("Location Disabled", "Please enable high accuracy location service in order to provide accurate results", "Enable", "Cancel", new ResponseListener() {
                                @Override
                                public void Response() {
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        Support.activity.startActivity(intent);
                                    } catch (Exception e) {
                                        Support.Log("Location Settings Redirect Failed: ", e.toString());
                                    }
                                }
                            }, new ResponseListener() {
                                @Override
                                public void Response() {
                                    try {
                                        Intermediate.returning = true;
                                        Support.activity.finish();
                                    } catch (Exception e) {
                                        Support.Log("Location Settings Redirect Failed: ", e.toString());
                                    }
                                }
                            }, false);
                        } catch (Exception e) {
                            Support.Log("Settings Dialog Failed: ", e.toString());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Support.Log("Location Settings Check Failed: ", e.toString());
        }
        return settingsEnabled;
    }

    /**
     * The handler's Response(Location) overload receives every fix from the fused client and from
     * both platform providers, so fixes arrive interleaved and may repeat. A second call replaces
     * the stored callback and listener, so StopListening then removes only the latest pair.
     */
    public static void StartListening(final ResponseListener handler) {
        try {
            // Both APIs deliver updates on the calling thread's Looper here (through the null
            // looper argument and through the overload that takes no looper). Registering on the
            // UI thread therefore gives callbacks on the main thread.
            Support.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {

                            //  Google location requests
                            LocationRequest locationRequest = new LocationRequest();
                            // Zero intervals ask for updates as often as the provider can supply
                            // them, at the highest accuracy.
                            locationRequest.setInterval(0);
                            locationRequest.setFastestInterval(0);
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            locationCallback = new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult result) {
                                    // One result can batch several fixes; each is handed to the
                                    // handler in order.
                                    for (Location location : result.getLocations()) {
                                        handler.Response(location);
                                    }
                                }
                            };
                            locationClient = LocationServices.getFusedLocationProviderClient(Support.activity);
                            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);

                            //  Native location listener
                            locationListener = new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    handler.Response(location);
                                }

                                @Override
                                public void onStatusChanged(String provider, int status, Bundle extras) { }

                                @Override
                                public void onProviderEnabled(String provider) { }

                                @Override
                                public void onProviderDisabled(String provider) { }
                            };
                            // A 0 ms minimum time and a 0 m minimum distance mean every fix from
                            // these providers is reported.
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                        } catch (SecurityException e) {
                            Support.Log("Location Getter Security Failed: ", e.toString());
                        }
                    } catch (Exception e) {
                        Support.Log("Location Getter Failed: ", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Support.Alert(e.toString(), true);
            Support.Log("Location Getter Initilization Failed: ", e.toString());
        }
    }

    /**
     * Before StartListening has run, the fields are null; the resulting exception is caught and
     * logged. If the first removal throws, the second is skipped.
     */
    public static void StopListening() {
        try {
            locationClient.removeLocationUpdates(locationCallback);
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
            Support.Log("Location Listeners Cancellation Failed: ", e.toString());
        }
    }

    @Override
    public void onConnected(Bundle bundle) { }

    /**
     * Reconnects the shared client whenever Play services suspends the connection.
     */
    @Override
    public void onConnectionSuspended(int i) {
        try {
            googleApiClient.connect();
        } catch (Exception e) {
            Support.Log("GPL Resuming Failed: ", e.toString());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) { }

}
