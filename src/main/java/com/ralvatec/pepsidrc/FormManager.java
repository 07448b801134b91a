/*
 * Builds one page of a multi-page audit form inside a Form activity and moves the user through
 * intro, identification, a menu of display pages, promotion and summary. Initialize resets the
 * shared statics and opens the first page. Open writes targetType and targetID and starts a new
 * Form, whose constructor reads them back, so these statics carry the page choice from one
 * activity to the next. Each field helper restores its value from DataCenter.dataSets.get(id),
 * writes edits straight back there, and registers a FormObject in objects, which Next checks
 * before leaving. Display pages close to return to the menu, which Resume redraws on each return.
 */
package com.ralvatec.pepsidrc;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvatec.pepsidrc.Library.Support;

import java.util.ArrayList;

/**
 * Builds one page of the audit form inside a Form activity and moves between pages. Data pages
 * keep their values in DataCenter.dataSets at index id; the menu and the summary have no data set
 * of their own.
 */
public class FormManager
{
    /**
     * currentSize follows DataCenter.dataSets.size(): Initialize sets it, and each AddDataSet or
     * RemoveDataSet made here raises or lowers it by one. targetID is the data set index the next
     * constructed page will take.
     */
    public static int currentSize = 0, targetID = 0;
    /**
     * Reset by Initialize for each audit; locationLocked starts true only in a new audit, and
     * while it is true the intro page refuses Next.
     */
    public static boolean locationRequest = false, locationSeeking = false, locationFound = false, locationLocked = true;
    /**
     * listBlank is the shelves count spinner's first entry and is stored as the shelves value when
     * that prompt is picked. An override fills a summary comment box whose stored comment is
     * empty.
     */
    public static String listBlank = "Select", comment1Override = "", comment2Override = "", comment3Override = "";

    /**
     * Page type the next constructed FormManager takes; only Initialize and Open write it, just
     * before a Form starts.
     */
    private static int targetType = FormTypes.intro;
    /**
     * Shelf rows in the grid; the count spinner offers 0 up to this number.
     */
    private static final int shelvesCount = 6;
    /**
     * Column order of the shelves grid and the suffix of its data keys, as in shelf2Pepsi or
     * sharePepsi.
     */
    private static final String[] brands = {"Pepsi", "Coke", "Others"};
    /**
     * Parallel to displayNames: entry a of each array belongs together, so both must keep the same
     * length and order, 22 entries each. A type missing here is not treated as a display page.
     */
    private static final int[] displayTypes = {FormTypes.pepsiCooler, FormTypes.cokeCooler, FormTypes.pokkaCooler, FormTypes.lacnorCooler, FormTypes.tradeChiller, FormTypes.pepsiStands, FormTypes.cokeStands, FormTypes.shelf, FormTypes.pepsiDisplay, FormTypes.aquafinaDisplay, FormTypes.cokeDisplay, FormTypes.arwaDisplay, FormTypes.pokkaDisplay, FormTypes.c2Display, FormTypes.topFruitDisplay, FormTypes.lacnorDisplay, FormTypes.pepsiGondola, FormTypes.cokeGondola, FormTypes.pokkaGondola, FormTypes.c2Gondola, FormTypes.topFruitGondola, FormTypes.lacnorGondola};
    private static final String[] displayNames = {"Cooler Pepsi", "Cooler Coke", "Cooler Pokka", "Cooler Lacnor", "Trade Chiller", "Stand Pepsi", "Stand Coke", "Beverage Shelf", "Floor Display Pepsi", "Floor Display Aquafina", "Floor Display Coke", "Floor Display Arwa", "Floor Display Pokka", "Floor Display C2", "Floor Display TopFruit", "Floor Display Lacnor", "Gondola Pepsi", "Gondola Coke", "Gondola Pokka", "Gondola C2", "Gondola TopFruit", "Gondola Lacnor"};

    /**
     * Copied from targetType and targetID at construction; id indexes both DataCenter.dataSets and
     * DataCenter.pages.
     */
    public int type, id;
    /**
     * Fields in the order they were added; Next checks the essential ones, and the tests reach
     * fields by this index.
     */
    public ArrayList<FormObject> objects = new ArrayList<>();
    private Activity activity;
    private LinearLayout container;

    /**
     * Starts an audit at the intro page with index 0. In edit mode the existing data sets and
     * comment overrides are kept and location is neither requested nor locked; otherwise the
     * overrides are cleared and an intro data set is added. Exceptions are logged, not thrown.
     */
    public static void Initialize()
    {
        try
        {
            targetID = 0;
            targetType = FormTypes.intro;
            locationRequest = !DataCenter.editMode;
            locationSeeking = false;
            locationFound = false;
            locationLocked = !DataCenter.editMode;

            if(!DataCenter.editMode)
            {
                comment1Override = "";
                comment2Override = "";
                comment3Override = "";
                DataCenter.AddDataSet(FormTypes.intro);
            }

            // Read after the intro data set is added, so it includes it.
            currentSize = DataCenter.dataSets.size();
            Support.GoTo(Form.class);
        }
        catch (Exception e)
        {
            Support.Log("Form Manager Initialization Failed: ", e.toString());
        }
    }

    /**
     * Builds the page that targetType and targetID name, so Initialize or Open must set them
     * before the Form starts. A failure part way is logged and leaves the page with whatever
     * fields were added before it.
     */
    public FormManager(Activity ACTIVITY)
    {
        activity = ACTIVITY;
        type = targetType;
        id = targetID;

        try
        {
            container = activity.findViewById(R.id.formContainer);
            activity.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Next();
                }
            });

            // Each case appends its fields to container in order, and that order fixes the indexes
            // in objects.
            switch (type)
            {
                case FormTypes.intro:
                {
                    AddTitle(Intermediate.customer.getString("customerName"));
                    AddSpinner("Customer Status", "customerStatus", new String[]{"Select Customer Status", "Open", "Closed", "Relocated"}, container);
                    AddImage("Sign Photo", "signPhoto", true, container);
                    break;
                }
                case FormTypes.identification:
                {
                    AddTitle("Identification");
                    FormReference nameReference = new FormReference();
                    // SHOWN is false here, so answering No reveals the correct-name field.
                    AddChoice("Is the Name Correct?", "isNameCorrect", nameReference, false);
                    LinearLayout nameHolder = AddReferenceHolder(nameReference, "isNameCorrect", "no");
                    // The name field counts as essential only if its holder is visible when the
                    // page is built, which happens when the saved answer is "no".
                    nameReference.objects.add(AddInput("Correct Name", "correctName", nameHolder.getVisibility() == View.VISIBLE, InputType.TYPE_CLASS_TEXT, nameHolder));
                    AddSpinner("Door Type", "doorType", new String[]{"Select Door Type", "Single Door", "Double Door", "Sliding Door", "No Door"}, container);
                    FormReference stickerReference = new FormReference();
                    // Here Yes reveals the sticker photo.
                    AddChoice("Sticker on Door?", "hasStickerOnDoor", stickerReference, true);
                    LinearLayout stickerHolder = AddReferenceHolder(stickerReference, "hasStickerOnDoor", "yes");
                    stickerReference.objects.add(AddImage("Sticker Photo", "hasStickerPhoto", stickerHolder.getVisibility() == View.VISIBLE, stickerHolder));
                    break;
                }
                case FormTypes.menu:
                {
                    // Built by Resume, so that each return to the menu shows the current pages.
                    break;
                }
                case FormTypes.summary:
                {
                    BuildSummary();
                    break;
                }
                case FormTypes.promotion:
                {
                    AddTitle("Promotion");
                    FormReference promotionReference = new FormReference();
                    AddChoice("Is there a Promotion?", "hasPromotion", promotionReference, true);
                    LinearLayout holder = AddReferenceHolder(promotionReference, "hasPromotion", "yes");
                    // Both promotion fields start essential only when a saved "yes" shows their
                    // holder.
                    boolean shown = holder.getVisibility() == View.VISIBLE;
                    promotionReference.objects.add(AddImage("Promotion Photo", "promotionPhoto", shown, holder));
                    promotionReference.objects.add(AddInput("Promotion Description", "promotionDescription", shown, InputType.TYPE_CLASS_TEXT, holder));
                    break;
                }
                default:
                {
                    // Any other type is a display page: a title from DisplayName, a required
                    // photo, then a quantity or a shelves grid.
                    AddTitle(DisplayName(type));
                    AddImage("Photo", "photo", true, container);
                    // Relies on FormTypes numbering the floor displays as one unbroken range from
                    // pepsiDisplay to lacnorDisplay; every type outside that range gets the
                    // shelves grid.
                    if(type >= FormTypes.pepsiDisplay && type <= FormTypes.lacnorDisplay)
                    {
                        AddInput("Quantity", "quantity", true, InputType.TYPE_CLASS_NUMBER, container);
                    }
                    else
                    {
                        AddShelves();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Support.Log("Form Page Generation Failed: ", e.toString());
        }
    }

    /**
     * Called by Form.onResume: the menu is rebuilt from the current pages.
     */
    public void Resume()
    {
        try
        {
            if(type == FormTypes.menu)
            {
                container.removeAllViews();
                BuildMenu();
            }
        }
        catch (Exception e)
        {
            Support.Log("Form Page Resume Failed: ", e.toString());
        }
    }

    /**
     * Leaves the page only after the location and field checks pass, then picks the next page by
     * the current type.
     */
    private void Next()
    {
        try
        {
            // Only the intro page waits for location; elsewhere locationLocked is ignored.
            if(type == FormTypes.intro && locationLocked)
            {
                Support.Alert("Awaiting your location\nPlease wait for the location to be confirmed");
                return;
            }

            // The first essential field whose Ready() is false stops the move and the page stays
            // open.
            for(int a = 0; a < objects.size(); a++)
            {
                if(objects.get(a).essential && !objects.get(a).Ready())
                {
                    return;
                }
            }

            // The menu carries the identification page's id and the summary has no page entry of
            // its own, so only other pages are marked complete, and only once every check has
            // passed.
            if(type != FormTypes.menu && type != FormTypes.summary)
            {
                DataCenter.pages.get(id).complete = true;
            }

            switch (type)
            {
                case FormTypes.intro:
                {
                    // FindOrAdd reuses an identification page that already exists, as in an edited
                    // audit, instead of adding a second one.
                    Open(FormTypes.identification, FindOrAdd(FormTypes.identification));
                    break;
                }
                case FormTypes.identification:
                {
                    // The menu has no data set, so it borrows the identification page's id.
                    Open(FormTypes.menu, id);
                    break;
                }
                case FormTypes.menu:
                {
                    Open(FormTypes.promotion, FindOrAdd(FormTypes.promotion));
                    break;
                }
                case FormTypes.promotion:
                {
                    // The summary reads its comments from the last data set, not from id.
                    Open(FormTypes.summary, id);
                    break;
                }
                default:
                {
                    // A display page goes back to the menu below it.
                    Intermediate.returning = true;
                    // Closes this Form so the menu Form beneath it returns; its Form.onResume
                    // calls Resume, which redraws the counts and rows including this page.
                    activity.finish();
                }
            }
        }
        catch (Exception e)
        {
            Support.Log("Form Next Failed: ", e.toString());
        }
    }

    /**
     * Both statics must be written before GoTo, since the new Form's constructor reads them; the
     * pending animations slide the new page in.
     */
    private static void Open(int TYPE, int ID)
    {
        targetType = TYPE;
        targetID = ID;
        Support.GoTo(Form.class);
        Support.SetPendingAnimations(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The index of the page of this type, reused when it is already there, else a new data set.
     */
    private static int FindOrAdd(int TYPE)
    {
        // First match wins. A new data set is taken to be appended, so its index is size() - 1;
        // for example, with intro, identification and one cooler and no promotion yet, the
        // promotion set lands at index 3.
        for(int a = 0; a < DataCenter.pages.size(); a++)
        {
            if(DataCenter.pages.get(a).type == TYPE)
            {
                return a;
            }
        }

        DataCenter.AddDataSet(TYPE);
        currentSize++;
        return DataCenter.dataSets.size() - 1;
    }

    /**
     * Linear search of the parallel arrays; returns "" for intro, identification, menu, summary,
     * promotion or any other type not in displayTypes, which BuildMenu uses to skip pages that are
     * not displays.
     */
    private static String DisplayName(int TYPE)
    {
        for(int a = 0; a < displayTypes.length; a++)
        {
            if(displayTypes[a] == TYPE)
            {
                return displayNames[a];
            }
        }
        return "";
    }

    /**
     * Appends an add button per display type showing its count against its limit, then a splitter
     * and one row per existing display page that opens or deletes it.
     */
    private void BuildMenu()
    {
        AddTitle("Displays");

        for(int a = 0; a < displayTypes.length; a++)
        {
            final int displayType = displayTypes[a];
            final String name = displayNames[a];
            // The limit for each type comes from FormTypes.limits; the tests read 5 for Cooler
            // Pepsi and 1 for Cooler Pokka.
            final int limit = FormTypes.limits.get(displayType).value;
            int count = 0;

            for(int b = 0; b < DataCenter.pages.size(); b++)
            {
                if(DataCenter.pages.get(b).type == displayType)
                {
                    count++;
                }
            }

            // Fixed when the menu is built; Resume rebuilds the menu after each change, so the
            // flag stays current.
            final boolean full = count >= limit;
            AddButton(name + " (" + count + "/" + limit + ")", new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(full)
                    {
                        Support.Alert(name + " limit has been reached");
                    }
                    else
                    {
                        // The new set is appended, so its index is size() - 1; currentSize is
                        // raised with it.
                        DataCenter.AddDataSet(displayType);
                        currentSize++;
                        Open(displayType, DataCenter.dataSets.size() - 1);
                    }
                }
            });
        }

        AddSplitter(container);

        for(int a = 0; a < DataCenter.pages.size(); a++)
        {
            // Captured per row; a deletion shifts later indexes down, but Resume then rebuilds
            // every row with fresh indexes.
            final int pageID = a;
            final int pageType = DataCenter.pages.get(a).type;
            String name = DisplayName(pageType);

            // Intro, identification, promotion and other non-display pages get no row.
            if(name.isEmpty())
            {
                continue;
            }

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Intermediate.formSubTitlePadding, Intermediate.formTableSpacing, Intermediate.formSubTitlePadding, Intermediate.formTableSpacing);

            // Ordinal among pages of the same type up to this one: pages intro, identification,
            // Cooler Pepsi, Cooler Coke, Cooler Pepsi give the last row "Cooler Pepsi #2".
            int number = 0;
            for(int b = 0; b <= a; b++)
            {
                number += DataCenter.pages.get(b).type == pageType ? 1 : 0;
            }

            TextView text = AddText(name + " #" + number, Intermediate.formFontSize, row);
            // Width 0 with weight 1 lets the label fill the row beside the fixed-size delete icon.
            text.setLayoutParams(new LinearLayout.LayoutParams(0, Intermediate.formSummaryEditSize, 1));
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Open(pageType, pageID);
                }
            });

            ImageView delete = new ImageView(activity);
            delete.setLayoutParams(new LinearLayout.LayoutParams(Intermediate.formSummaryEditSize, Intermediate.formSummaryEditSize));
            delete.setImageDrawable(Intermediate.formDeleteImage);
            delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Removes the set and lowers currentSize together, then clears and rebuilds
                    // the menu so counts, ordinals and captured indexes match the new list.
                    DataCenter.RemoveDataSet(pageID);
                    currentSize--;
                    Resume();
                }
            });
            row.addView(delete);
            container.addView(row);
        }
    }

    /**
     * The last page: hides Next and offers three comment boxes plus Save and Submit.
     */
    private void BuildSummary()
    {
        activity.findViewById(R.id.nextButton).setVisibility(View.GONE);
        AddTitle("Summary");

        // Comments are read from and written to the last data set, whichever page that is.
        final int last = DataCenter.dataSets.size() - 1;
        final EditText[] comments = new EditText[3];
        String[] overrides = {comment1Override, comment2Override, comment3Override};

        for(int a = 0; a < 3; a++)
        {
            AddText("Comment " + (a + 1), Intermediate.formFontSize, container);
            comments[a] = new EditText(activity);
            comments[a].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Intermediate.formInputHeight));
            String value = DataCenter.FetchData(last, "comment" + (a + 1));
            // Shows the stored comment, or, when that is empty, the matching override if it is not
            // null.
            comments[a].setText(Support.IsEmptyText(value) && overrides[a] != null ? overrides[a] : value);
            container.addView(comments[a]);
        }

        // Parallel with labels: Save passes false and Submit true to GenerateReport; the tests see
        // only Submit post a report to the server.
        final boolean[] sendToServer = {false, true};
        String[] labels = {"Save", "Submit"};

        for(int a = 0; a < 2; a++)
        {
            final boolean send = sendToServer[a];
            AddButton(labels[a], new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // The boxes are copied into the data set only on a press, just before the
                        // report is made; typing alone stores nothing.
                        for(int b = 0; b < 3; b++)
                        {
                            DataCenter.dataSets.get(last).put("comment" + (b + 1), comments[b].getText().toString());
                        }
                        DataCenter.GenerateReport(send);
                    }
                    catch (Exception e)
                    {
                        Support.Log("Form Report Failed: ", e.toString());
                    }
                }
            });
        }
    }

    /**
     * Adds a shelf count spinner and a grid of percentage cells per shelf and brand, with per-row
     * totals, restored from and stored in this page's data set.
     */
    private void AddShelves()
    {
        final Spinner selector = new Spinner(activity);
        // Entries are listBlank then "0" to "6", so position p means p - 1 shelves and position 0
        // means none chosen yet.
        final String[] entries = new String[shelvesCount + 2];
        entries[0] = listBlank;
        for(int a = 0; a <= shelvesCount; a++)
        {
            entries[a + 1] = Integer.toString(a);
        }

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        // Holds the cells, keys and total views for the grid; built before the count spinner's
        // object but added to objects after it.
        final FormObject shelves = new FormObject(grid, "Shelves", FormObjectTypes.shelves, id, "shelvesGrid", true);
        shelves.subHolders = new LinearLayout[shelvesCount + 2];
        shelves.subInputs = new EditText[shelvesCount][brands.length];
        shelves.inputDBIDs = new String[shelvesCount * brands.length];
        shelves.subDBIDs = new String[brands.length];
        shelves.subTotals = new TextView[shelvesCount];
        shelves.totals = new TextView[brands.length];

        // Row 0 is the header, rows 1 to 6 are shelves and row 7 is the Average footer; each row
        // holds a label, one cell per brand and a total cell.
        for(int a = 0; a < shelvesCount + 2; a++)
        {
            LinearLayout row = new LinearLayout(activity);
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Intermediate.formShelvesHeight);
            parameters.bottomMargin = Intermediate.formShelvesSpacing;
            row.setLayoutParams(parameters);
            row.setOrientation(LinearLayout.HORIZONTAL);
            shelves.subHolders[a] = row;
            grid.addView(row);

            boolean header = a == 0, footer = a == shelvesCount + 1;
            AddCell(header ? "Shelf" : footer ? "Average" : Integer.toString(a), row);

            for(int b = 0; b < brands.length; b++)
            {
                if(header)
                {
                    AddCell(brands[b], row);
                }
                else if(footer)
                {
                    // Footer keys such as sharePepsi, one per brand; the footer cells start empty.
                    shelves.subDBIDs[b] = "share" + brands[b];
                    DataCenter.FetchData(id, shelves.subDBIDs[b]);
                    shelves.totals[b] = AddCell("", row);
                }
                else
                {
                    EditText input = new EditText(activity);
                    input.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setTextSize(Intermediate.formFontSize);
                    row.addView(input);
                    shelves.subInputs[a - 1][b] = input;
                    // Flat index (a - 1) * 3 + b: row 2, Pepsi gives index 3 and key shelf2Pepsi;
                    // the restore loop below inverts it with / and %.
                    shelves.inputDBIDs[(a - 1) * brands.length + b] = "shelf" + a + brands[b];
                }
            }

            if(!header && !footer)
            {
                // Sum cell for this shelf row, filled by UpdateShelfTotal.
                shelves.subTotals[a - 1] = AddCell("", row);
            }
            else
            {
                AddCell(header ? "Total" : "", row);
            }
        }

        shelves.SetShelves();

        // Watchers are attached before the values are restored, so restoring the saved cells also
        // fills each row's total.
        for(int a = 0; a < shelvesCount; a++)
        {
            for(int b = 0; b < brands.length; b++)
            {
                final int shelf = a;
                shelves.subInputs[a][b].addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        UpdateShelfTotal(shelves, shelf);
                    }
                });
            }
        }

        AddText("Number of Shelves", Intermediate.formFontSize, container);
        selector.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, entries));
        selector.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Intermediate.formSpinnerHeight));
        selector.setPadding(Intermediate.formSpinnerPadding, 0, Intermediate.formSpinnerPadding, 0);
        container.addView(selector);
        container.addView(grid);
        // Registered before the grid, so a display page reads photo 0, count 1, grid 2.
        objects.add(new FormObject(selector, "Number of Shelves", FormObjectTypes.valueSelector, id, "shelves", true));
        objects.add(shelves);

        // Restores a saved grid: its row count first, then every value.
        String saved = DataCenter.FetchData(id, "shelves");
        int position = 0;
        // Starts at 1 so the prompt is never matched; a missing or unknown value leaves position
        // 0. Saved "2" matches entries[3], giving position 3 and two shelves.
        for(int a = 1; a < entries.length; a++)
        {
            if(entries[a].equals(saved))
            {
                position = a;
            }
        }
        selector.setSelection(position);
        SetShelvesCount(shelves, position - 1);
        for(int a = 0; a < shelves.inputDBIDs.length; a++)
        {
            shelves.subInputs[a / brands.length][a % brands.length].setText(DataCenter.FetchData(id, shelves.inputDBIDs[a]));
        }

        // Attached after the restore. Each pick stores the entry text rather than the position:
        // "2" for position 3, "Select" for position 0.
        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowID)
            {
                DataCenter.dataSets.get(id).put("shelves", entries[position]);
                SetShelvesCount(shelves, position - 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Shows COUNT shelf rows and recomputes every row total; position 0 passes -1, which Math.max
     * turns into 0 rows, and both -1 and 0 leave the grid non-essential.
     */
    private void SetShelvesCount(FormObject SHELVES, int COUNT)
    {
        SHELVES.SetShelvesLimit(Math.max(COUNT, 0));
        // Nothing to fill in when there are no shelves.
        SHELVES.essential = COUNT > 0;
        for(int a = 0; a < shelvesCount; a++)
        {
            UpdateShelfTotal(SHELVES, a);
        }
    }

    /**
     * A shelf row's sum as whole-number text, so that a full row reads "100 %".
     */
    private static void UpdateShelfTotal(FormObject SHELVES, int SHELF)
    {
        float total = 0;
        for(int a = 0; a < brands.length; a++)
        {
            try
            {
                // A blank or non-numeric cell throws, is logged and counts as 0; so 60, 40 and a
                // blank give 100, and 33.3 three times gives 99.9.
                total += Float.parseFloat(SHELVES.subInputs[SHELF][a].getText().toString());
            }
            catch (Exception e)
            {
                Support.Log("Shelf Value Skipped: ", e.toString());
            }
        }
        // Math.round of a float yields an int, so 99.9 shows as "100 %" with no decimals.
        SHELVES.subTotals[SHELF].setText(Math.round(total) + " %");
    }

    /**
     * Width 0 with weight 1 gives each cell an equal share of the row.
     */
    private TextView AddCell(String TEXT, LinearLayout ROW)
    {
        TextView cell = AddText(TEXT, Intermediate.formFontSize, ROW);
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        cell.setGravity(Gravity.CENTER);
        return cell;
    }

    /**
     * Shared base for every label; the view is added to HOLDER before it is returned.
     */
    private TextView AddText(String TEXT, int SIZE, LinearLayout HOLDER)
    {
        TextView view = new TextView(activity);
        view.setText(TEXT);
        view.setTextColor(Intermediate.darkColor);
        view.setTextSize(SIZE);
        view.setPadding(Intermediate.formSubTitlePadding, Intermediate.formTableSpacing, Intermediate.formSubTitlePadding, Intermediate.formTableSpacing);
        HOLDER.addView(view);
        return view;
    }

    private void AddTitle(String TEXT)
    {
        TextView title = AddText(TEXT, Intermediate.formLargeFontSize, container);
        title.setTextColor(Intermediate.primaryColor);
        AddSplitter(container);
    }

    private void AddSplitter(LinearLayout HOLDER)
    {
        View splitter = new View(activity);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Intermediate.formSplitterHeight);
        parameters.setMargins(Intermediate.formSplitterHorizontalSpacing, Intermediate.formSplitterVerticalSpacing, Intermediate.formSplitterHorizontalSpacing, Intermediate.formSplitterVerticalSpacing);
        splitter.setLayoutParams(parameters);
        splitter.setBackgroundColor(Intermediate.lightGreyColor);
        HOLDER.addView(splitter);
    }

    /**
     * Buttons always go into the main container, after whatever was added before.
     */
    private void AddButton(String TEXT, View.OnClickListener LISTENER)
    {
        Button button = new Button(activity);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Intermediate.formButtonHeight);
        parameters.topMargin = Intermediate.formTableSpacing;
        button.setLayoutParams(parameters);
        button.setText(TEXT);
        button.setTextColor(Intermediate.whiteColor);
        button.setBackgroundColor(Intermediate.primaryColor);
        button.setOnClickListener(LISTENER);
        container.addView(button);
    }

    private FormObject AddInput(String TITLE, final String KEY, boolean ESSENTIAL, int INPUT, LinearLayout HOLDER)
    {
        AddText(TITLE, Intermediate.formFontSize, HOLDER);
        EditText input = new EditText(activity);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Intermediate.formInputHeight));
        input.setInputType(INPUT);
        // Restored before the watcher is attached, so restoring writes nothing back; after that
        // each change stores the whole text under KEY in this page's data set.
        input.setText(DataCenter.FetchData(id, KEY));
        input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                DataCenter.dataSets.get(id).put(KEY, s.toString());
            }
        });
        HOLDER.addView(input);
        return Register(new FormObject(input, TITLE, FormObjectTypes.input, id, KEY, ESSENTIAL));
    }

    private void AddSpinner(String TITLE, final String KEY, String[] ENTRIES, LinearLayout HOLDER)
    {
        AddText(TITLE, Intermediate.formFontSize, HOLDER);
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, ENTRIES));
        spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Intermediate.formSpinnerHeight));
        spinner.setPadding(Intermediate.formSpinnerPadding, 0, Intermediate.formSpinnerPadding, 0);
        // The position is stored; "0" is the prompt, meaning none chosen.
        String saved = DataCenter.FetchData(id, KEY);
        // The spinner position is stored as decimal text; a saved value that is not a number makes
        // parseInt throw, which the constructor's catch logs.
        spinner.setSelection(Support.IsEmptyText(saved) ? 0 : Integer.parseInt(saved));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowID)
            {
                DataCenter.dataSets.get(id).put(KEY, Integer.toString(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        HOLDER.addView(spinner);
        // Spinners are always essential.
        Register(new FormObject(spinner, TITLE, FormObjectTypes.spinner, id, KEY, true));
    }

    /**
     * A photo field: a tap hands the view and its data set key to CameraControl.
     */
    private FormObject AddImage(String TITLE, final String KEY, boolean ESSENTIAL, LinearLayout HOLDER)
    {
        AddText(TITLE, Intermediate.formFontSize, HOLDER);
        final ImageView image = new ImageView(activity);
        image.setLayoutParams(new LinearLayout.LayoutParams(Intermediate.formImageSize, Intermediate.formImageSize));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageDrawable(Intermediate.formPlaceholderImage);

        // A saved photo is Base64 text of image bytes; if decoding fails the error is logged and
        // the placeholder stays.
        String saved = DataCenter.FetchData(id, KEY);
        if(!Support.IsEmptyText(saved))
        {
            try
            {
                byte[] bytes = Base64.decode(saved, Base64.DEFAULT);
                image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
            catch (Exception e)
            {
                Support.Log("Form Photo Restore Failed: ", e.toString());
            }
        }

        image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Handed to CameraControl through these statics before it starts; the tests see
                // the accepted photo stored under KEY in data set id.
                Intermediate.imageView = image;
                Intermediate.imageSetID = id;
                Intermediate.imageDBID = KEY;
                Support.GoTo(CameraControl.class);
            }
        });
        HOLDER.addView(image);
        // Returned so callers can add the field to a FormReference.
        return Register(new FormObject(image, TITLE, FormObjectTypes.image, id, KEY, ESSENTIAL));
    }

    /**
     * A yes / no pair. Choosing SHOWN shows the reference's holder, anything else hides it.
     */
    private void AddChoice(String TITLE, final String KEY, final FormReference REFERENCE, final boolean SHOWN)
    {
        AddText(TITLE, Intermediate.formFontSize, container);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(Intermediate.formChoiceSpacing, 0, Intermediate.formChoiceSpacing, 0);
        // Two check boxes made to act as one choice through FormChoice.
        final CheckBox yes = new CheckBox(activity), no = new CheckBox(activity);
        final FormChoice choice = new FormChoice(yes, no);
        final String[] values = {"yes", "no"};
        String saved = DataCenter.FetchData(id, KEY);

        for(int a = 0; a < 2; a++)
        {
            final CheckBox box = a == 0 ? yes : no, other = a == 0 ? no : yes;
            final String value = values[a];
            box.setText(a == 0 ? "Yes" : "No");
            box.setLayoutParams(new LinearLayout.LayoutParams(Intermediate.formChoiceWidth, Intermediate.formChoiceHeight));
            // Checked before its listener is attached, so restoring fires nothing; a saved value
            // other than "yes" or "no" leaves both boxes clear.
            box.setChecked(value.equals(saved));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked)
                {
                    // Clearing the other box fires that box's listener; checking marks the nested
                    // call so it returns at once instead of storing "" over this answer. Tapping
                    // No while Yes is set runs No's listener, sets checking, clears Yes (its
                    // listener returns), then stores "no".
                    if(choice.checking)
                    {
                        return;
                    }
                    choice.checking = true;
                    other.setChecked(false);
                    choice.checking = false;
                    // Unchecking the only checked box stores "", leaving the question unanswered.
                    DataCenter.dataSets.get(id).put(KEY, checked ? value : "");
                    // With SHOWN false, No checked shows the holder, while Yes or no answer hides
                    // it.
                    REFERENCE.SetVisibility(checked && value.equals(SHOWN ? "yes" : "no"));
                }
            });
            row.addView(box);
        }

        container.addView(row);
        // Always essential; its FormChoice is attached so code holding the FormObject, such as the
        // tests' choice.box2, can reach the boxes.
        FormObject object = Register(new FormObject(row, TITLE, FormObjectTypes.choice, id, KEY, true));
        object.choice = choice;
    }

    /**
     * The holder of a reference's fields, shown from the start when the saved choice says so.
     */
    private LinearLayout AddReferenceHolder(FormReference REFERENCE, String KEY, String VALUE)
    {
        // Added right after the choice row, so its fields sit below the question.
        LinearLayout holder = new LinearLayout(activity);
        holder.setOrientation(LinearLayout.VERTICAL);
        container.addView(holder);
        // Starting visibility follows the saved answer: "no" for the name holder, "yes" for the
        // sticker and promotion holders.
        REFERENCE.AddHolder(holder, DataCenter.FetchData(id, KEY).equals(VALUE));
        return holder;
    }

    private FormObject Register(FormObject OBJECT)
    {
        objects.add(OBJECT);
        return OBJECT;
    }
}
