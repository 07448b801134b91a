/*
 * Groups one form section: a holder layout, its nested sub-holder layouts and the FormObjects
 * inside them. AddHolder sets the holder and its starting visibility, and it must run first
 * because SetVisibility uses holder directly. SetVisibility later shows or hides the section on
 * the UI thread. When hiding, it also hides every sub-holder and clears every object, so answers
 * in a hidden section are blanked in their data sets.
 */
package com.ralvatec.pepsidrc;

import android.view.View;
import android.widget.LinearLayout;

import com.ralvatec.pepsidrc.Library.Support;

import java.util.ArrayList;

public class FormReference
{
    public ArrayList<LinearLayout> subHolders = new ArrayList<>();
    /**
     * The caller fills these lists; SetVisibility walks through them.
     */
    public ArrayList<FormObject> objects = new ArrayList<>(), subObjects = new ArrayList<>();
    public LinearLayout holder;

    public void AddHolder(LinearLayout HOLDER)
    {
        // The holder starts hidden unless the two-argument form is used.
        AddHolder(HOLDER, false);
    }

    public void AddHolder(LinearLayout HOLDER, boolean VISIBLE)
    {
        try
        {
            holder = HOLDER;
            if(VISIBLE == true)
            {
                holder.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            Support.Log("From Reference Construction Failed: ", e.toString());
        }
    }

    public void SetVisibility(final boolean SHOW)
    {
        try
        {
            // The work is posted to the UI thread and happens after this call returns; this outer
            // catch covers only the posting.
            Support.activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        //shows or hides frame holder
                        if(SHOW)
                        {
                            holder.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.setVisibility(View.GONE);

                            //hides all sub holders
                            int length = subHolders.size();
                            // Sub-holders are only ever hidden here; showing the section again
                            // does not show them.
                            for (int a = 0; a < length; a++)
                            {
                                subHolders.get(a).setVisibility(View.GONE);
                            }
                        }

                        //init and clear all objects
                        int length = objects.size();
                        for (int a = 0; a < length; a++)
                        {
                            FormObject entity = objects.get(a);
                            // Top-level objects become essential exactly when the section is
                            // visible.
                            entity.essential = SHOW;
                            if (SHOW == false)
                            {
                                entity.Clear();
                            }
                        }

                        //init and clear all sub objects
                        length = subObjects.size();
                        for(int a = 0; a < length; a++)
                        {
                            FormObject entity = subObjects.get(a);
                            // Sub-objects are touched only when hiding, so showing leaves their
                            // essential flag as it was.
                            if(SHOW == false)
                            {
                                entity.essential = false;
                                entity.Clear();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Support.Log("From Reference Sub-Set Visibility Failed: ", e.toString());
                    }
                }
            });
        }
        catch (Exception e)
        {
            Support.Log("From Reference Set Visibility Failed: ", e.toString());
        }
    }
}
