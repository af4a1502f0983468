/*
 * Text-field input: its descriptor carries the current text as value, and remote edits replace the
 * text on the UI thread and notify the listener as a non-local change.
 */
package com.mivotor.assist.sdk.input.impl;

import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class TextInputView extends AbstractInputView
{

    private TextView textView;

    public TextInputView(TextView view, int id)
    {
        super(view, id);
        textView = view;
    }

    @Override
    public String getType()
    {
        return "text";
    }

    @Override
    public JSONObject getDescriptor()
    {
        JSONObject descriptor = super.getDescriptor();
        try
        {
            if (textView.getText() != null)
            {
                descriptor.put("value", textView.getText().toString());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return descriptor;
    }

    @Override
    public void valueChangedRemotely(final JSONObject descriptor, JSONObject valueChangeMessage)
    {
        try
        {
            // Read before posting, so a missing value key throws here and nothing is queued.
            final String value = descriptor.getString("value");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setText also fires any TextWatchers on the view before the listener is told.
                    textView.setText(value);
                    if (getOnElementChangedListener() != null) {
                        getOnElementChangedListener().onInputElementValueChanged(TextInputView.this, false);
                    }
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isClickable()
    {
        // The only native input here reported as clickable.
        return true;
    }
}
