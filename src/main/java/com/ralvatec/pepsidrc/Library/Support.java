/*
 * Holds the app-wide static state that the other library classes read, filled by Initialize from
 * the current activity. On top of that state it offers helpers for network requests, resource and
 * unit lookups, number formatting, toasts, dialogs, navigation and a double-press exit. Initialize
 * must run before any other call, since most helpers dereference activity, resources or
 * displayMetrics. Calling it again with a new activity redirects all later UI work there.
 * serverAPI is not set by this class, so callers must assign it before ServerGet or ServerPOST
 * build their URLs.
 */
package com.ralvatec.pepsidrc.Library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Support {

    /**
     * context holds the application context, which outlives any one activity. activity is used for
     * posting to the UI thread, for dialogs and for navigation.
     */
    public static Context context;
    public static Activity activity;
    public static String directory;
    /**
     * External storage root with a trailing "/", so a folder path such as "data/" can be appended
     * directly.
     */
    public static String rootDirectory;
    public static String serverAPI;
    public static Typeface font;

    private static String packageName;
    /**
     * Set by the first DoubleExit press and cleared by closeTimer 900 ms later.
     */
    private static Boolean closeReady = false;
    private static Timer closeTimer = new Timer();
    private static String closeMessage = "Press Again to Exit";
    private static Resources resources;
    public static AssetManager assets;
    private static DisplayMetrics displayMetrics;
    private static RequestQueue requestQueue;

    public Support () { }

    public static void Initialize (Activity preActivity) {
        try {
            activity = preActivity;
            context = activity.getApplicationContext();
            //noinspection ConstantConditions
            resources = activity.getResources();
            displayMetrics = resources.getDisplayMetrics();
            packageName = activity.getPackageName();
            assets = activity.getAssets();
            rootDirectory = Environment.getExternalStorageDirectory().toString() + "/";
        } catch (Exception e) {
            Log("Support Initialization Failed", e.toString());
        }
    }

    /**
     * True whenever an active network is reported, without checking whether it is actually
     * connected. Any failure gives false.
     */
    public static Boolean CheckConnectivity () {
        Boolean connectivity = false;
        try {
            //noinspection ConstantConditions
            ConnectivityManager connect = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connect.getActiveNetworkInfo();
            if (network == null) {
                return false;
            }
            connectivity = true;
        } catch(Exception e) {
            Log("Connectivity Check Failed: ", e.toString());
        }
        return connectivity;
    }

    /**
     * Blocks the calling thread for the whole request, and Android forbids network access on the
     * main thread, so call it from a background thread. The body is read as UTF-8 one character at
     * a time. Any failure, including an error status of 400 or above that makes getInputStream
     * throw, returns "" or whatever was read so far.
     */
    public static String ServerGet(final String script) {
        String response = "";
        try {
            URL url = new URL(serverAPI + script);
            HttpURLConnection serverConnection = (HttpURLConnection) url.openConnection();
            serverConnection.setRequestMethod("GET");

            InputStream inputStream = serverConnection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            int buffer = inputStreamReader.read();
            while (buffer != -1) {
                response += (char)buffer;
                buffer = inputStreamReader.read();
            }
            inputStream.close();
            if (serverConnection != null) {
                serverConnection.disconnect();
            }

        } catch (Exception e) {
            Log("Server Request Failed: ", e.toString());
        }
        return response;
    }

    /**
     * Posts form fields to serverAPI plus url. Volley runs the request off the main thread and
     * delivers the response or the error to the listeners on the main thread. Both listeners are
     * called without a null check.
     */
    public static void ServerPOST(final String url, final String[] variable, final String[] data, final ResponseListener callback, final ResponseListener failure) {
        try {
            // One queue for the app, so its dispatcher threads are started once.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
            }
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    serverAPI + url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            callback.Response(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            failure.Response(error.toString());
                            Log("URL Error: ", error.toString());
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Names and values pair by index up to the shorter array, e.g. three names and
                    // two values send only the first two pairs.
                    for (int i = 0; i < variable.length; i++) {
                        if (i < data.length) {
                            params.put(variable[i], data[i]);
                        } else {
                            break;
                        }
                    }
                    return params;
                }
            };
            // Initial timeout of 0 ms, Volley's default retry count, and a backoff multiplier of
            // 1.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,1));
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            Log("Volley Call Failed: ", e.toString());
        }
    }

    /**
     * Looks up a view id by its resource name; getIdentifier returns 0 when there is none.
     */
    public static int GetViewID (String input) {
        return resources.getIdentifier(input, "id", packageName);
    }

    public static int GetColor (int colorId) {
        return ResourcesCompat.getColor(resources, colorId, null);
    }

    public static Drawable GetDrawable (int drawableID) {
        return ResourcesCompat.getDrawable(resources,drawableID,null);
    }

    public static Typeface GetFont (String fontName) {
        return Typeface.createFromAsset(assets, fontName);
    }

    /**
     * Multiplies dp by screen density and truncates: 10 dp at density 2.625 is 26.25, giving 26.
     */
    public static int DPtoPX (int dp) {
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    /**
     * Inverse of DPtoPX, also truncated: 100 px at density 2.625 gives 38.
     */
    public static int PXtoDP (int px) {
        return (int)(px / displayMetrics.density);
    }

    /**
     * Walks the string from its end, prepending each character and adding a comma after every
     * third one, except before the first character. So "1234567" becomes "1,234,567", and "123"
     * stays "123" with no leading comma. Every character counts toward the group of three, not
     * just digits.
     */
    public static String ToCashNumber (String input) {
        String output = "";
        int index = 0;
        for (int i = input.length() - 1; i >= 0; i--) {
            //noinspection StringConcatenationInLoop
            output = input.substring(i,i + 1) + output;
            if (i>0) {
                index++;
                if (index == 3) {
                    output = "," + output;
                    index = 0;
                }
            }
        }
        return output;
    }

    /**
     * True for an empty or whitespace-only string; null input throws.
     */
    public static Boolean IsEmptyText (String text) {
        if (text.trim().matches("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * SRC_ATOP keeps the background drawable's shape and alpha while painting it in the given
     * color.
     */
    public static void ChangeInputColor (EditText input, int color) {
        input.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Downloads and decodes on the calling thread, so it must run off the main thread; only the
     * view updates are posted to the UI thread. An undecodable body gives a null bitmap, which
     * clears the image. When a loader is given, it fades out and then becomes GONE.
     */
    public static void LoadImg(final String url, final ImageView view, final ProgressBar loader) {
        try {
            InputStream inputStream = new URL(url).openStream();
            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        view.setImageBitmap(bitmap);
                        Animator.FadeIn(view, Animator.shortDuration);
                        if (loader != null) {
                            Animator.FadeOut(loader, Animator.shortDuration);
                        }
                    } catch (Exception e) {
                        Support.Log("Failed to Set Image: ", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Support.Log("Failed to Load Image: ", e.toString());
        }
    }

    /**
     * The first press shows the toast and opens a 900 ms window; a second press inside that window
     * ends the process with System.exit. The flag is cleared on the timer's thread.
     */
    public static void DoubleExit() {
        if (!closeReady) {
            closeReady = true;
            closeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    closeReady = false;
                }
            }, 900);
            Alert(closeMessage, true);
        } else {
            closeTimer.cancel();
            System.exit(0);
        }
    }

    public static void SetPendingAnimations(int animationIn, int animationOut) {
        activity.overridePendingTransition(animationIn, animationOut);
    }

    /**
     * Starts nextActivity on top of the current one. Calling SetPendingAnimations right after this
     * changes the transition.
     */
    public static void GoTo(Class nextActivity) {
        Intent intent = new Intent(activity,nextActivity);
        activity.startActivity(intent);
    }

    /**
     * Builds the dialog on the UI thread. A null listener makes its button just close the dialog.
     * An empty or blank "no" label omits the negative button. With cancel false, back presses and
     * outside touches cannot dismiss it.
     */
    public static void Dialog(final String title,final String message,final String yes,final String no,final ResponseListener yesListener,final ResponseListener noListener,final boolean cancel) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(title);
                        dialog.setMessage(message);
                        dialog.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (yesListener != null) {
                                        yesListener.Response();
                                    }
                                } catch (Exception e) {
                                    Log("Dialog Yes Listener Failed: ", e.toString());
                                }
                            }
                        });

                        if (!IsEmptyText(no)) {
                            dialog.setNegativeButton(no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (noListener != null) {
                                            noListener.Response();
                                        }
                                    } catch (Exception e) {
                                        Log("Dialog No Listener Failed: ", e.toString());
                                    }
                                }
                            });
                        }
                        if (!cancel) {
                            dialog.setCancelable(false);
                        }
                        dialog.show();
                    } catch (Exception e) {
                        Log("Dialog Sub-Generation Failed: ", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Log("Dialog Generation Failed: ", e.toString());
        }
    }

    public static void Alert(String message) {
        Alert(message, false);
    }

    /**
     * duration true selects a long toast and false a short one; the toast is shown with the
     * application context on the UI thread.
     */
    public static void Alert (final String message,final Boolean duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes at debug level, using the first argument as the logcat tag, so messages are grouped
     * by it.
     */
    public static void Log (String tag, String message) {
        Log.d(tag, message);
    }
    
}
