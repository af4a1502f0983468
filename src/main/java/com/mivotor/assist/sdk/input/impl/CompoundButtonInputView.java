/*
 * Shares checked-state handling between checkbox and radio inputs. The descriptor adds a checked
 * flag, and remote edits set that flag on the UI thread and notify the listener as a non-local
 * change. The type string is left to subclasses.
 */
package com.mivotor.assist.sdk.input.impl;

import android.widget.CompoundButton;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CompoundButtonInputView extends AbstractInputView
{

    private CompoundButton compoundButton;

    public CompoundButtonInputView(CompoundButton compoundButton, int id)
    {
        super(compoundButton, id);
        this.compoundButton = compoundButton;
    }

    @Override
    public boolean isClickable()
    {
        return false;
    }

    @Override
    public void valueChangedRemotely(final JSONObject descriptor, JSONObject valueChangeMessage)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Reads the new state from the descriptor, not valueChangeMessage; a missing
                    // or non-boolean checked key throws, leaving the button unchanged and the
                    // listener not notified.
                    compoundButton.setChecked(descriptor.getBoolean("checked"));
                    if (CompoundButtonInputView.this.getOnElementChangedListener() != null)
                    {
                        CompoundButtonInputView.this.getOnElementChangedListener().onInputElementValueChanged(CompoundButtonInputView.this, false);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public JSONObject getDescriptor()
    {
        JSONObject descriptor = super.getDescriptor();

        try
        {
            descriptor.put("checked", compoundButton.isChecked());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return descriptor;
    }

    @Override
    protected String getLabel()
    {
        // The button's own text takes priority over content description and sibling lookup; only
        // null or empty text falls back to the base label.
        return (compoundButton.getText() != null &&
                compoundButton.getText().length() > 0)
                ? compoundButton.getText().toString() : super.getLabel();
    }
}
