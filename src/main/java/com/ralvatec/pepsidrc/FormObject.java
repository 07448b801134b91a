/*
 * Wraps one form widget together with the data-set slot it fills, and checks, resets or clears
 * that slot according to the widget kind. Values live in DataCenter.dataSets, keyed by setID and
 * then dbID. Ready reads them back to decide whether a field is complete, and warns the user when
 * it is not. For the shelves kind, SetShelves attaches watchers: each grid cell writes its text to
 * its own key, and each sub-total change triggers UpdateShelves, which averages the active rows
 * into per-column totals. SetShelvesLimit chooses how many rows are active, and the shelves arrays
 * must be assigned before SetShelves is called.
 */
package com.ralvatec.pepsidrc;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvatec.pepsidrc.Library.Support;

public class FormObject
{
    /**
     * The widget itself; Ready, Reset and Clear cast it to EditText, Spinner or ImageView
     * according to type, so the type and the view class must match.
     */
    public View object;
    /**
     * type holds one of the FormObjectTypes codes and selects the branch in every switch; setID
     * picks which map in DataCenter.dataSets holds the value.
     */
    public int type, setID;
    /**
     * Key of this field's value inside its data set.
     */
    public String dbID;
    /**
     * FormReference.SetVisibility sets this to match whether the section is shown.
     */
    public boolean essential;
    /**
     * Used here only to build the messages Ready shows.
     */
    private String title;

    //choice related objects
    public FormChoice choice;

    //shelves related objects
    public int totalLimit = 0;
    /**
     * inputDBIDs holds one key per grid cell in row-major order (row times column count plus
     * column); subDBIDs holds one key per column total.
     */
    public String[] inputDBIDs, subDBIDs;
    /**
     * SetShelvesLimit never hides the first or the last holder; it shows holders 1 to totalLimit.
     */
    public LinearLayout[] subHolders;
    /**
     * Indexed [row][column]; SetShelves assumes every row has as many cells as row 0.
     */
    public EditText[][] subInputs;
    /**
     * subTotals are watched to trigger recalculation, and totals receive the averaged column
     * values.
     */
    public TextView[] subTotals, totals;

    //constructor
    public FormObject(View OBJECT, String TITLE, int TYPE, int SETID, String DBID, boolean ESSENTIAL)
    {
        object = OBJECT;
        title = TITLE;
        type = TYPE;
        setID = SETID;
        dbID = DBID;
        essential = ESSENTIAL;
    }

    /**
     * Returns true when the stored value for this field counts as set; otherwise it shows a
     * message and returns false. Types with no case in the switch return false and show no
     * message.
     */
    public boolean Ready()
    {
        boolean status = false;
        switch (type)
        {
            case FormObjectTypes.input:
            {
                //retrieve value
                String value = DataCenter.FetchData(setID, dbID);
                // Empty text means nothing has been entered for the field.
                if(Support.IsEmptyText(value) == false)
                {
                    status = true;
                }
                else
                {
                    Support.Alert(title + " has not been specified");
                }
                break;
            }
            case FormObjectTypes.spinner:
            case FormObjectTypes.valueSelector:
            {
                //retrieve value
                String value = DataCenter.FetchData(setID, dbID);
                if(Support.IsEmptyText(value) == false)
                {
                    // A spinner holding "0" and a value selector holding FormManager.listBlank
                    // both count as unset, so a non-empty placeholder still fails the check.
                    if (type == FormObjectTypes.spinner && value.equals("0") == false)
                    {
                        status = true;
                    }
                    else if (type == FormObjectTypes.valueSelector && value.equals(FormManager.listBlank) == false)
                    {
                        status = true;
                    }
                }
                if(status == false)
                {
                    Support.Alert(title + " has not been set");
                }
                break;
            }
            case FormObjectTypes.choice:
            {
                //retrieve value
                String value = DataCenter.FetchData(setID, dbID);
                if(Support.IsEmptyText(value) == false)
                {
                    status = true;
                }
                else
                {
                    Support.Alert(title + " has not been set");
                }
                break;
            }
            case FormObjectTypes.image:
            {
                //retrieve value
                String value = DataCenter.FetchData(setID, dbID);
                if(Support.IsEmptyText(value) == false)
                {
                    status = true;
                }
                else
                {
                    Support.Alert(title + " has not been taken");
                }
                break;
            }
            case FormObjectTypes.shelves:
            {
                //check shelf stock
                boolean stock = true;
                // Stops at the first column total that is neither "0" nor empty, so stock stays
                // true only when every column total is zero or blank.
                for(int a = 0; a < subDBIDs.length && stock == true; a++)
                {
                    String amount = DataCenter.dataSets.get(setID).get(subDBIDs[a]).toString();
                    if(amount.equals("0") == false && Support.IsEmptyText(amount) == false)
                    {
                        stock = false;
                    }
                }
                // The sub-total check runs only when at least one column has stock; if every
                // column is zero, status stays false and the dialog below is shown.
                if(stock == false)
                {
                    //check sub-totals
                    boolean subTotals = true;
                    // Only the first totalLimit sub-totals are checked, and each must read exactly
                    // "100 %" after trimming; for example "99.5 %" fails.
                    for(int a = 0; a < this.subTotals.length && a < totalLimit && subTotals == true; a++)
                    {
                        String total = this.subTotals[a].getText().toString();
                        if(total.trim().equals("100 %") == false)
                        {
                            subTotals = false;
                        }
                    }
                    if(subTotals == true)
                    {
                        status = true;
                    }
                }
                if(status == false)
                {
                    Support.Dialog("Shelves Data Incomplete", "Total shelf values are not equal to 100%", "ok", "", null, null, true);
                }
                else
                {
                    //check shelf fills
                    boolean fills = true;
                    // Each active row (b below totalLimit) in each column must hold non-blank
                    // text; the column index runs over totals.length, so totals needs one entry
                    // per column.
                    for(int a = 0; a < this.totals.length; a++)
                    {
                        for(int b = 0; b < this.subInputs.length && b < totalLimit; b++)
                        {
                            String amount = this.subInputs[b][a].getText().toString();
                            if(Support.IsEmptyText(amount.trim()))
                            {
                                fills = false;
                            }
                        }
                    }
                    // Replaces the earlier true, so Ready passes only when both the sub-total
                    // check and the fill check succeed.
                    status = fills;
                    if(status == false)
                    {
                        Support.Dialog("Shelves Data Incomplete", "Please ensure that all fields are filled out", "ok", "", null, null, true);
                    }
                }
            }
        }
        return status;
    }

    /**
     * Only value selectors react: they store "0" and select index 1, and every other type is left
     * as it is.
     */
    public void Reset()
    {
        switch (type)
        {
            case FormObjectTypes.valueSelector:
            {
                DataCenter.dataSets.get(setID).put(dbID, "0");
                ((Spinner) object).setSelection(1);
                break;
            }
        }
    }

    public void Clear()
    {
        // Blanks the stored value first; the value-selector branch then overwrites it with "0",
        // the same state Reset produces.
        DataCenter.dataSets.get(setID).put(dbID, "");
        switch (type)
        {
            case FormObjectTypes.input:
            {
                ((EditText)object).setText("");
                break;
            }
            case FormObjectTypes.spinner:
            {
                ((Spinner)object).setSelection(0);
                break;
            }
            case FormObjectTypes.valueSelector:
            {
                DataCenter.dataSets.get(setID).put(dbID, "0");
                ((Spinner)object).setSelection(1);
                break;
            }
            case FormObjectTypes.choice:
            {
                // choice must have been assigned for choice-type objects.
                choice.Clear();
                break;
            }
            case FormObjectTypes.shelves:
            {
                //clears input fields
                for(int a = 0; a < this.subDBIDs.length; a++)
                {
                    // Clears only the column-total keys; each setText("") below fires its cell's
                    // watcher (when SetShelves has run), which writes "" to that cell's inputDBIDs
                    // key.
                    DataCenter.dataSets.get(setID).put(subDBIDs[a], "");
                }
                for(int a = 0; a < subInputs.length; a++)
                {
                    for(int b = 0; b < subInputs[a].length; b++)
                    {
                        subInputs[a][b].setText("");
                    }
                }
                break;
            }
            case FormObjectTypes.image:
            {
                ((ImageView)object).setImageDrawable(Intermediate.formPlaceholderImage);
                break;
            }
        }
    }

    /**
     * Meant to be called once after the shelves arrays are set, because each call adds another set
     * of watchers.
     */
    public void SetShelves()
    {
        //watches inputs
        for(int a = 0; a < subInputs.length; a++)
        {
            // Offset of row a in the flat inputDBIDs array; for example, with 3 columns, row 2
            // starts at 6, so its cell 1 maps to 7.
            final int subID = a * subInputs[0].length;
            for(int b = 0; b < subInputs[a].length; b++)
            {
                // Final copies let the anonymous watcher capture this cell's view and its index.
                final EditText finalInput = subInputs[a][b];
                final int finalID = b + subID;
                subInputs[a][b].addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // Stores the raw text after every edit, so the data set always mirrors the
                        // cell.
                        DataCenter.dataSets.get(setID).put(inputDBIDs[finalID], finalInput.getText().toString());
                    }
                });
            }
        }

        //watches sub-totals
        for(int a = 0; a < subTotals.length; a++)
        {
            // Totals are recalculated when a sub-total's text changes, not directly when a cell is
            // edited.
            subTotals[a].addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    try
                    {
                        UpdateShelves();
                    }
                    catch (Exception e)
                    {
                        Support.Log("Shelves Sub-Total Update Failed: ", e.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });
        }
    }

    public void SetShelvesLimit(final int LIMIT)
    {
        // Visibility changes are posted to the UI thread, and totalLimit is also set there, so
        // Ready and UpdateShelves see the new limit only once this runnable has run.
        Support.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    totalLimit = LIMIT;

                    //hides all sub-holders
                    int length = subHolders.length - 1;
                    // Hides indices 1 through length minus 2; for example, 7 holders hides 1 to 5
                    // and leaves 0 and 6 as they were.
                    for (int a = 1; a < length; a++)
                    {
                        subHolders[a].setVisibility(View.GONE);
                    }

                    //shows active set
                    for (int a = 1; a <= totalLimit; a++)
                    {
                        // A limit beyond the last index throws after the earlier rows are shown,
                        // and the catch below only logs it.
                        subHolders[a].setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e)
                {
                    Support.Log("Shelves Limit Setting Failed: ", e.toString());
                }
            }
        });
    }

    /**
     * For each column, sums the numbers in the first totalLimit rows and divides by totalLimit.
     * Blank cells add nothing but still count in the divisor: with a limit of 2 and cells "60" and
     * "", the result is 30.0. The result is stored under subDBIDs[column] and shown with " %".
     */
    private void UpdateShelves()
    {
        //averages the inputs of each column into the totals and stores them
        try
        {
            //calculates totals
            for (int a = 0; a < totals.length; a++)
            {
                float total = 0;
                for (int b = 0; b < subInputs.length && b < totalLimit; b++)
                {
                    String value = subInputs[b][a].getText().toString();
                    if (Support.IsEmptyText(value) == false)
                    {
                        // Non-numeric text throws here, and the outer catch then skips every
                        // remaining column.
                        total += Float.parseFloat(value);
                    }
                }
                String result;
                // Without this guard, 0 divided by 0 in float would give NaN.
                if(totalLimit > 0)
                {
                    result = Float.toString(total / totalLimit);
                }
                else
                {
                    result = "0";
                }
                DataCenter.dataSets.get(setID).put(subDBIDs[a], result);
                totals[a].setText(result + " %");
            }
        }
        catch(Exception e)
        {
            Support.Log("Shelves Setting Failed: ", e.toString());
        }
    }
}
