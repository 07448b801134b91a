/*
 * Runs a full-screen back-camera capture screen. onCreate opens the camera once, guarded by the
 * static active flag, attaches the preview to a SurfaceView, and wires the capture, reject and
 * accept buttons plus an orientation listener. A capture turns the JPEG into an upright 1024-wide
 * image stamped with the date and a 256-wide thumbnail, base64-encodes the compressed image and
 * shows the yes/no controls. Accepting writes the thumbnail to Intermediate.imageView and the
 * encoded string into DataCenter.dataSets, then releases the camera and finishes. Most state lives
 * in static fields shared between the callbacks, and Kill must run before active is cleared.
 */
package com.ralvatec.pepsidrc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.util.Base64;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvatec.pepsidrc.Library.Animator;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static com.ralvatec.pepsidrc.Library.Support.Log;
import static com.ralvatec.pepsidrc.Library.Support.SetPendingAnimations;

public class CameraControl extends AppCompatActivity
{
    private ImageView captureButton;
    private ImageView yesButton;
    private ImageView noButton;
    /**
     * Panel shown after a capture and hidden on reject or accept; only its visibility is changed
     * here.
     */
    private LinearLayout controls;

    /**
     * Track which button group is on screen: the orientation listener animates the visible buttons
     * and sets rotation directly on the hidden ones.
     */
    private Boolean captureVisible = true;
    private Boolean controlsVisible = false;

    /**
     * Angle reached by the last button animation, used as the start angle of the next one so each
     * turn continues from where the previous one stopped.
     */
    private float devicePreviousRotation = 0;

    /**
     * Results of the last capture, filled in the JPEG callback. bitmap is the upright,
     * date-stamped 1024-wide image, thumbnail is the 256-wide copy, and data is the base64 of
     * bitmap's JPEG bytes; the accept button reads thumbnail and data.
     */
    public static Bitmap bitmap, thumbnail;
    public static String data;
    /**
     * Current instance, kept for the static helpers and for runOnUiThread calls from the
     * listeners.
     */
    public static Activity activity;

    /**
     * Device tilt snapped to 0, 90, 180 or 270 by the orientation listener and added to the
     * capture rotation.
     */
    private static int deviceOrientation = 0;

    private static SurfaceView frame;
    private static SurfaceHolder frameHolder;
    /**
     * Shared between onCreate, onResume, the surface callbacks and Kill; onResume opens a new one
     * after Kill released it.
     */
    private static Camera camera;
    /**
     * Filled with the back camera's info in SetCameraOrientation; its orientation field is the
     * sensor's mount angle.
     */
    private static Camera.CameraInfo info;
    private static OrientationEventListener orientationListener;

    /**
     * True from the end of setup until accept or back. While it is set, onCreate skips setup, and
     * the button handlers, Kill and onResume act.
     */
    private static Boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);

        try
        {
            // Setup runs only when no session is active, so the views, listeners and camera are
            // set up once per session.
            if(!active)
            {
                activity = this;

                // Camera.open() with no id opens the first back-facing camera, matching the
                // CAMERA_FACING_BACK info read in SetCameraOrientation.
                camera = Camera.open();

                frame = findViewById(R.id.cameraView);

                frameHolder = frame.getHolder();

                // Ties the preview to the surface's lifetime: start it when the surface exists,
                // reapply orientation on size changes, and stop and release the camera when the
                // surface goes away.
                frameHolder.addCallback(new SurfaceHolder.Callback()
                {
                    public void surfaceCreated(SurfaceHolder holder)
                    {
                        SetCamera();
                    }

                    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
                    {
                        SetCameraOrientation();
                    }

                    public void surfaceDestroyed(SurfaceHolder holder)
                    {
                        try
                        {
                            camera.stopPreview();
                            camera.release();
                        }
                        catch (Exception e)
                        {
                            Log("Camera Destruction Failed: ", e.toString());
                        }
                    }
                });

                frameHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                captureButton = findViewById(R.id.captureButton);
                captureButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Ignored until setup has finished and again after the session has ended.
                        if(active)
                        {
                            try
                            {
                                // Only the third callback, which receives the JPEG bytes, does any
                                // work; the shutter and raw callbacks are empty.
                                camera.takePicture(new Camera.ShutterCallback()
                                                    {
                                                        @Override
                                                        public void onShutter()
                                                        {

                                                        }
                                                    }, new Camera.PictureCallback()
                                                    {
                                                        @Override
                                                        public void onPictureTaken(byte[] data, Camera camera)
                                                        {

                                                        }
                                                    }, new Camera.PictureCallback()
                                                    {
                                                        @Override
                                                        public void onPictureTaken(byte[] data, Camera camera)
                                                        {
                                                            try
                                                            {
                                                                // The capture button is hidden and the preview
                                                                // frozen first, so the shot stays on screen while
                                                                // the image is processed.
                                                                HideCapture();
                                                                CameraControl.camera.stopPreview();

                                                                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                                                                int rotation = 0, imageWidth, imageHeight, thumbWidth, thumbHeight;

                                                                // Angle that turns the captured image upright for the current display rotation
                                                                switch (display.getRotation())
                                                                {
                                                                    case Surface.ROTATION_0:
                                                                        rotation = 90;
                                                                        break;
                                                                    case Surface.ROTATION_90:
                                                                        rotation = 180;
                                                                        break;
                                                                    case Surface.ROTATION_180:
                                                                        rotation = 270;
                                                                        break;
                                                                    case Surface.ROTATION_270:
                                                                        rotation = 0;
                                                                        break;
                                                                }

                                                                // Adds the snapped device tilt to the base angle.
                                                                // Example: display at ROTATION_0 gives 90, and a
                                                                // device held at 270 then gives (90 + 270 + 360) %
                                                                // 360 = 0, so no turn is applied.
                                                                rotation = (rotation + deviceOrientation + 360) % 360;
                                                                Matrix mat = new Matrix();
                                                                mat.preRotate(rotation);

                                                                // Both outputs keep the source aspect ratio.
                                                                // Example: a 4000 x 3000 shot has ratio 0.75, giving
                                                                // a 1024 x 768 image and a 256 x 192 thumbnail
                                                                // before rotation.
                                                                float heightToWidthRatio = (float) b.getHeight() / b.getWidth();

                                                                imageWidth = 1024;
                                                                imageHeight = (int) (imageWidth * heightToWidthRatio);

                                                                thumbWidth = 256;
                                                                thumbHeight = (int) (thumbWidth * heightToWidthRatio);

                                                                Bitmap scaled = Bitmap.createScaledBitmap(b, imageWidth, imageHeight, false);
                                                                // Rotation is applied after scaling, so a 90 or 270
                                                                // degree turn swaps the sides; for example 1024 x
                                                                // 768 becomes 768 x 1024.
                                                                bitmap = Bitmap.createBitmap(scaled, 0, 0, imageWidth, imageHeight, mat, true);

                                                                scaled = Bitmap.createScaledBitmap(b, thumbWidth, thumbHeight, false);
                                                                thumbnail = Bitmap.createBitmap(scaled, 0, 0, thumbWidth, thumbHeight, mat, true);

                                                                // Only the full image gets the date stamp; the
                                                                // thumbnail is left as it is.
                                                                bitmap = drawDateToBitmap(CameraControl.this, bitmap);

                                                                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                                                                // JPEG quality 80; the compressed bytes, not the
                                                                // bitmap, are what gets encoded into data.
                                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayBitmapStream);

                                                                byte[] byteArray = byteArrayBitmapStream.toByteArray();

                                                                // Base64.DEFAULT breaks the output into lines.
                                                                CameraControl.data = Base64.encodeToString(byteArray, Base64.DEFAULT);

                                                                // The yes/no controls appear only after data has
                                                                // been assigned, so accepting has a string to store.
                                                                ShowControls();
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                Log("Camera Data Storage Failed: ", e.toString());
                                                                // Back to the live preview, as for a rejected shot.
                                                                noButton.performClick();
                                                            }
                                                        }
                                                    });
                            }
                            catch (Exception e)
                            {
                                Log("Camera Capture Failed: ", e.toString());
                            }
                        }
                    }
                });

                noButton = findViewById(R.id.noButton);
                noButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            if (active)
                            {
                                // Swaps back to the capture state and restarts the preview, which
                                // was stopped after the shot, for another capture.
                                ShowCapture();
                                HideControls();

                                camera.stopPreview();
                                camera.startPreview();
                            }
                        }
                        catch (Exception e)
                        {
                            Log("Camera Cancellation Failed: ", e.toString());
                        }
                    }
                });

                yesButton = findViewById(R.id.yesButton);
                yesButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            if (active)
                            {
                                HideCapture();
                                HideControls();

                                Intermediate.imageView.setImageBitmap(CameraControl.thumbnail);

                                // Saves the encoded image into the data set at
                                // Intermediate.imageSetID, keyed by Intermediate.imageDBID.
                                DataCenter.dataSets.get(Intermediate.imageSetID).put(Intermediate.imageDBID, CameraControl.data);

                                // Teardown and finish are posted to the UI thread through the
                                // saved activity.
                                activity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                            // Kill runs while active is still set; clearing it
                                            // before finishing lets the next onCreate run the
                                            // full setup again.
                                            Kill();
                                            CameraControl.active = false;
                                            CameraControl.activity.finish();
                                        }
                                        catch (Exception e)
                                        {
                                            Log("Camera Finish Failed: ", e.toString());
                                        }
                                    }
                                });
                            }
                        }
                        catch (Exception e)
                        {
                            Log("Camera Bitmap Storage Failed: ", e.toString());
                        }
                    }
                });

                // Runs for the whole session at UI sensor rate; Kill disables it and onResume
                // enables it again.
                orientationListener = new OrientationEventListener(CameraControl.activity, SensorManager.SENSOR_DELAY_UI)
                {
                    @Override
                    public void onOrientationChanged(int orientation)
                    {
                        try
                        {
                            deviceOrientation = orientation;

                            // Snaps the raw degrees into four buckets centred on the right angles.
                            // Example: 100 falls in (45, 135] and becomes 90; 350 and 30 become 0,
                            // as does ORIENTATION_UNKNOWN (-1) when the device lies flat.
                            if (deviceOrientation <= 315 && deviceOrientation > 45)
                            {
                                if (deviceOrientation > 225 && deviceOrientation <= 315)
                                {
                                    deviceOrientation = 270;
                                }
                                else if (deviceOrientation > 135 && deviceOrientation <= 225)
                                {
                                    deviceOrientation = 180;
                                }
                                else
                                {
                                    deviceOrientation = 90;
                                }
                            }
                            else
                            {
                                deviceOrientation = 0;
                            }

                            activity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        // Buttons turn opposite to the device so they stay
                                        // upright; a device at 90 gives 270.
                                        final float rotation = 360 - deviceOrientation;

                                        // Hidden buttons get the angle as a view property, so they
                                        // appear already turned when shown again; visible ones are
                                        // animated below instead.
                                        if (!captureVisible)
                                        {
                                            captureButton.setRotation(rotation);
                                        }
                                        if (!controlsVisible)
                                        {
                                            yesButton.setRotation(rotation);
                                        }

                                        CameraControl.activity.runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                try
                                                {
                                                    if (rotation != devicePreviousRotation)
                                                    {
                                                        // Turns about the view's centre from the previous
                                                        // angle to the new one; setFillAfter keeps the final
                                                        // angle once the animation ends.
                                                        RotateAnimation animation = new RotateAnimation(devicePreviousRotation, rotation, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                                                        animation.setInterpolator(new LinearInterpolator());
                                                        animation.setDuration(Animator.shortDuration);
                                                        animation.setFillAfter(true);

                                                        if (captureVisible)
                                                        {
                                                            // The property rotation is reset so that it does not
                                                            // add to the animated angle.
                                                            captureButton.setRotation(0);
                                                            captureButton.startAnimation(animation);
                                                        }

                                                        if (controlsVisible)
                                                        {
                                                            yesButton.setRotation(0);
                                                            yesButton.startAnimation(animation);
                                                        }

                                                        // Stored even when no button is visible, so the next
                                                        // animation starts from the latest angle.
                                                        devicePreviousRotation = rotation;
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    Log("Camera Buttons Animation Failed: ", e.toString());
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception e)
                                    {
                                        Log("Camera Buttons Rotation Failed: ", e.toString());
                                    }
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            Log("Orientation Change Failed: ", e.toString());
                        }
                    }
                };

                orientationListener.enable();

                controls = findViewById(R.id.controls);

                // Starts the preview here as well; surfaceCreated calls SetCamera again once the
                // surface exists.
                SetCamera();

                // Set only after every step above has succeeded; an exception leaves active false,
                // so the next onCreate retries setup.
                active = true;
                Intermediate.returning = true;
            }

            // Runs on every create, including when setup was skipped.
            SetPendingAnimations(R.anim.slide_in, R.anim.slide_out);
        }
        catch (Exception e)
        {
            Log("Camera Generation Failed: ", e.toString());
        }
    }

    /**
     * Applies continuous-picture focus when the device offers it, binds the preview to
     * frameHolder, starts it, then sets the picture size and display orientation. Any failure is
     * logged and leaves the camera configured only as far as it got.
     */
    private static void SetCamera()
    {
        try
        {
            Camera.Parameters parameters = camera.getParameters();

            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            camera.setParameters(parameters);
            camera.setPreviewDisplay(frameHolder);
            camera.startPreview();

            SetCameraOrientation();
        }
        catch(Exception e)
        {
            Log("Camera Initialization Failed: ", e.toString());
        }
    }

    /**
     * Sets the largest-width picture size and turns the preview by the back camera's mount angle
     * minus the display rotation.
     */
    private static void SetCameraOrientation()
    {
        try
        {
            int degree = 0;
            Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            info = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

            switch (display.getRotation())
            {
                case Surface.ROTATION_0:
                    degree = 0;
                    break;
                case Surface.ROTATION_90:
                    degree = 90;
                    break;
                case Surface.ROTATION_180:
                    degree = 180;
                    break;
                case Surface.ROTATION_270:
                    degree = 270;
                    break;
            }

            Camera.Parameters cameraProperties = camera.getParameters();
            List<Camera.Size> sizes = cameraProperties.getSupportedPictureSizes();

            Camera.Size max;
            max = sizes.get(0);

            // Keeps the first size with the greatest width, because a tie on width does not
            // replace it. Example: widths 1280, 4000 and 3264 pick 4000.
            for(int i = 0; i < sizes.size(); i++)
            {
                if(sizes.get(i).width > max.width)
                {
                    max = sizes.get(i);
                }
            }

            cameraProperties.setPictureSize(max.width, max.height);
            camera.setParameters(cameraProperties);

            // Example: a sensor mounted at 90 with the display at ROTATION_90 gives (90 - 90 +
            // 360) % 360 = 0, and at ROTATION_0 it gives 90. Adding 360 keeps the value
            // non-negative before the modulo.
            camera.setDisplayOrientation((info.orientation - degree + 360) % 360);
        }
        catch(Exception e)
        {
            Log("Camera Orientation Setting Failed: ", e.toString());
        }
    }

    private void ShowCapture()
    {
        captureButton.setVisibility(View.VISIBLE);
        captureVisible = true;
    }

    /**
     * Clearing the animation drops its fill-after angle, so the listener's direct setRotation
     * takes effect while the button is hidden.
     */
    private void HideCapture()
    {
        captureButton.setVisibility(View.GONE);
        captureButton.clearAnimation();
        captureVisible = false;
    }

    private void ShowControls()
    {
        controls.setVisibility(View.VISIBLE);
        controlsVisible = true;
    }

    /**
     * Only the yes button is ever animated, so only its animation is cleared.
     */
    private void HideControls()
    {
        controls.setVisibility(View.GONE);
        yesButton.clearAnimation();
        controlsVisible = false;
    }

    /**
     * Returns a mutable copy with the current date and time drawn in red near the top-left corner,
     * or the bitmap as held at that point if an exception occurs.
     */
    public Bitmap drawDateToBitmap(Context context, Bitmap bitmap)
    {
        Calendar c = Calendar.getInstance();
        // Day-month-year, then a 12-hour time with an AM/PM marker.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

        String text = df.format(c.getTime());

        try
        {
            Resources resources = context.getResources();
            float scale = resources.getDisplayMetrics().density;

            Bitmap.Config bitmapConfig = bitmap.getConfig();

            // Some bitmaps report no config; the copy then uses ARGB_8888.
            if(bitmapConfig == null)
            {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }

            // A Canvas needs a mutable bitmap, so drawing goes onto a copy and the caller's bitmap
            // is left unchanged.
            bitmap = bitmap.copy(bitmapConfig, true);

            Canvas canvas = new Canvas(bitmap);

            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.clearShadowLayer();

            paint.setColor(Color.parseColor("#ff0000"));
            // Sizes scale with screen density. Example: at density 2 the text is 24 pixels high,
            // with its baseline starting at (10, 30) in the image.
            paint.setTextSize((int) (12 * scale));

            Rect bounds = new Rect();

            paint.getTextBounds(text, 0, text.length(), bounds);
            int x = 5;
            int y = 15;

            canvas.drawText(text, x * scale, y * scale, paint);

            return bitmap;
        }
        catch(Exception e)
        {
            return bitmap;
        }
    }

    /**
     * Stops and releases the camera and disables the orientation listener, but only while active.
     * It leaves active set, so callers that end the session clear it afterwards.
     */
    private static void Kill()
    {
        try
        {
            if (active)
            {
                camera.stopPreview();
                camera.release();

                if(orientationListener != null)
                {
                    orientationListener.disable();
                }
            }
        }
        catch(Exception e)
        {
            Log("Camera Kill Failed: ", e.toString());
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            // After a pause, Kill has released the camera while active stayed true, so a new
            // camera is opened and configured here. Before setup has completed, nothing happens.
            if (active)
            {
                if(orientationListener != null)
                {
                    orientationListener.enable();
                }

                camera = Camera.open();
                SetCamera();
            }
        }
        catch(Exception e)
        {
            Log("Camera Resume Failed", e.toString());
        }

        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            Kill();
            // Clearing active after Kill lets the next launch run the full setup again.
            active = false;
        }
        catch(Exception e)
        {
            Log("Back Clearing Failed: ", e.toString());
        }

        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        // Releases the camera whenever the screen leaves the foreground; onResume reopens it.
        Kill();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        Kill();
        super.onDestroy();
    }
}
