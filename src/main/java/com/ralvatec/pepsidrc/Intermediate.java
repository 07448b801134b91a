/*
 * Holds app-wide static state: the activity reference, directory paths, the device id, loaded
 * customer and auditor JSON, image-related references, and precomputed colours and pixel sizes for
 * building layouts. Launch must run before Initialize, because Initialize reads settings and
 * resources through Support.activity. All of Initialize sits in one try block, so a failure is
 * logged once and every field after the failing step stays unset.
 */
package com.ralvatec.pepsidrc;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.widget.ImageView;

import com.ralvatec.pepsidrc.Library.Support;

import org.json.JSONArray;
import org.json.JSONObject;

public class Intermediate
{
    public static final int editDelay = 25;
    public static int testCounter = 1;
    /**
     * The directory strings are relative paths that Initialize builds from Support.directory.
     */
    public static String locationDistance, trueLatitude, trueLongitude, udid, auditorName, dataDirectory, backupsDirectory, reportsDirectory;
    public static Boolean returning = false, returnToMain = false;
    public static JSONArray customers;
    public static JSONObject customer, auditor, meta;
    public static int imageSetID;
    public static String imageDBID;
    public static ImageView imageView;
    /**
     * Every one of these is zero until Initialize assigns it. Sizes passed through DPtoPX are in
     * pixels, while the font sizes and a few spacings are stored as plain numbers.
     */
    public static int primaryColor, darkPrimaryColor, pendingColor, completeColor, whiteColor, lightColor, lightGreyColor, greyColor, darkGreyColor, darkColor, errorColor, customersRowHeight, customersFontSize, customersSidePadding, customersSpacing, formFontSize, formLargeFontSize, formSubTitlePadding, formTableSpacing, formSplitterHeight, formSplitterVerticalSpacing, formSplitterHorizontalSpacing, formInputHeight, formSpinnerHeight, formSpinnerPadding, formChoiceWidth, formChoiceHeight, formChoiceSpacing, formShelvesHeight, formShelvesSpacing, formImageSize, formButtonHeight, formSummaryEditSize;
    /**
     * FormObject.Clear puts formPlaceholderImage back into image fields.
     */
    public static Drawable formPlaceholderImage, formDeleteImage;

    public static void Launch(Activity ACTIVITY)
    {
        // Must be called before Initialize and before any Support call that needs the activity.
        Support.activity = ACTIVITY;
    }

    public static void Initialize()
    {
        try
        {
            //interface settings
            Support.serverAPI = "https://server.example/api/";
            Support.directory = "PepsiDRC/";
            // The three data paths are built from Support.directory, so changing it moves all of
            // them.
            dataDirectory = Support.directory + "data/";
            backupsDirectory = Support.directory + "backups/";
            reportsDirectory = Support.directory + "reports/";

            //retrieves device ID
            udid = Settings.System.getString(Support.activity.getContentResolver(), Settings.Secure.ANDROID_ID);

            //retrieves style attributes
            primaryColor = Support.GetColor(R.color.colorPrimary);
            darkPrimaryColor = Support.GetColor(R.color.colorPrimaryDark);
            pendingColor = Support.GetColor(R.color.colorPending);
            completeColor = Support.GetColor(R.color.colorComplete);
            whiteColor = Support.GetColor(R.color.colorWhite);
            lightColor = Support.GetColor(R.color.colorLight);
            lightGreyColor = Support.GetColor(R.color.colorLightGrey);
            greyColor = Support.GetColor(R.color.colorGrey);
            darkGreyColor = Support.GetColor(R.color.colorDarkGrey);
            darkColor = Support.GetColor(R.color.colorDark);
            errorColor = Support.GetColor(R.color.colorError);

            //prepares customers layout variables
            customersRowHeight = Support.DPtoPX(50);
            customersFontSize = 13;
            customersSidePadding = Support.DPtoPX(10);
            customersSpacing = 1;

            //prepares form layout variables
            formFontSize = 16;
            formLargeFontSize = 18;
            formSubTitlePadding = Support.DPtoPX(10);
            formTableSpacing = 5;
            formSplitterHeight = Support.DPtoPX(1);
            formSplitterVerticalSpacing = Support.DPtoPX(20);
            formSplitterHorizontalSpacing = Support.DPtoPX(50);
            formInputHeight = Support.DPtoPX(50);
            formSpinnerHeight = Support.DPtoPX(50);
            formSpinnerPadding = Support.DPtoPX(10);
            formChoiceWidth = Support.DPtoPX(100);
            formChoiceHeight = Support.DPtoPX(40);
            formChoiceSpacing = Support.DPtoPX(15);
            formShelvesHeight = Support.DPtoPX(50);
            formShelvesSpacing = Support.DPtoPX(5);
            formImageSize = Support.DPtoPX(200);
            formButtonHeight = Support.DPtoPX(50);

            //retrieves image assets
            formPlaceholderImage = Support.GetDrawable(R.drawable.placeholder);
            formDeleteImage = Support.GetDrawable(R.mipmap.delete);

            //other
            formSummaryEditSize = Support.DPtoPX(25);
        }
        catch (Exception e)
        {
            Support.Log("Intermediate Initialization Failed: ", e.toString());
        }
    }

    /**
     * Replaces empty text, as judged by Support.IsEmptyText, with "0" so callers always get a
     * number string; for example "" gives "0" and "12" stays "12".
     */
    public static String GetNumber(String DATA)
    {
        return Support.IsEmptyText(DATA) ? "0" : DATA;
    }
}
