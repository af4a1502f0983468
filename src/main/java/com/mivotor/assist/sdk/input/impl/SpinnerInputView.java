/*
 * Exposes a Spinner as a "select" input whose descriptor lists each readable adapter item as a
 * label/value option, plus the selected item's text. If the adapter is missing or yields no
 * readable items, the descriptor is null and the spinner is left out of form editing. Remote edits
 * are matched by string against the items' toString and applied on the UI thread. Two volatile
 * flags stop repeat logging after the first problem is reported.
 */
package com.mivotor.assist.sdk.input.impl;

import android.util.Log;
import android.widget.Adapter;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerInputView extends AbstractInputView
{
    private static final String TAG = SpinnerInputView.class.getName();
    private Spinner spinner;

    // ensures only one error is logged
    private volatile boolean loggedError = false;
    // set when an adapter item could not be read
    private volatile boolean adapterItemNotReadable = false;

    public SpinnerInputView(Spinner spinner, int id)
    {
        super(spinner, id);
        this.spinner = spinner;
    }

    @Override
    public String getType()
    {
        return "select";
    }

    @Override
    public JSONObject getDescriptor()
    {
        JSONObject descriptor = super.getDescriptor();
        // Stays false if the JSON step throws, which then also drops the spinner.
        boolean spinnerItemsAdded = false;
        try
        {
            Adapter adapter = spinner.getAdapter();
            if (adapter == null)
            {
                logError("Not including Spinner for form editing - Could not retrieve adapter for Spinner");
                // A missing adapter drops the spinner entirely rather than returning a partial
                // descriptor.
                return null;
            }
            spinnerItemsAdded = addAdapterItemsToDescriptor(descriptor, adapter);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (!spinnerItemsAdded)
        {
            logError("Not including Spinner for form editing - Could not retrieve items from Spinner Adapter - Items might be of a custom type");
            return null;
        }
        else
        {
            // Unreadable positions were already logged during this pass; latching the flag
            // silences them on later calls.
            if (adapterItemNotReadable)
            {
                loggedError = true;
            }
        }

        return descriptor;
    }

    private boolean addAdapterItemsToDescriptor(JSONObject descriptor, Adapter adapter) throws JSONException
    {
        JSONArray options = new JSONArray();
        boolean itemRetrieved = false;

        // Null items are skipped, so options can be fewer than getCount; e.g. items A, null, C
        // give options A and C with itemRetrieved true.
        for (int i = 0; i < adapter.getCount(); i++)
        {
            JSONObject option = new JSONObject();
            Object spinnerAdapterItem = adapter.getItem(i);
            if (spinnerAdapterItem != null)
            {
                itemRetrieved = true;
                option.put("label", spinnerAdapterItem.toString());
                option.put("value", spinnerAdapterItem.toString());
                options.put(option);
                // Options and value are written only once a readable item is found, so an adapter
                // holding only null items leaves both keys absent.
                descriptor.put("options", options);
                Object selectedItem = spinner.getSelectedItem();
                if (selectedItem != null)
                {
                    descriptor.put("value", selectedItem.toString());
                }
            }
            else
            {
                if (!loggedError)
                {
                    Log.e(TAG, "Could not retrieve item from Spinner at position: " + i);
                    adapterItemNotReadable = true;
                }
            }
        }
        return itemRetrieved;
    }

    private void logError(String msg)
    {
        if (!loggedError)
        {
            Log.e(TAG, msg);
        }
        // Set even when the message was suppressed, so only the first error per instance reaches
        // the log.
        loggedError = true;
    }

    @Override
    public boolean isClickable()
    {
        return false;
    }

    @Override
    public void valueChangedRemotely(final JSONObject descriptor, JSONObject valueChangeMessage)
    {
        try
        {
            final String value = descriptor.getString("value");

            // Looked up here to reject unknown values before posting; the runnable searches again,
            // so it uses the adapter as it is when the runnable runs.
            final int id = getSpinnerIndexForStringValue(value);
            if (id >=0)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setSelection(getSpinnerIndexForStringValue(value));
                        if (getOnElementChangedListener() != null) {
                            getOnElementChangedListener().onInputElementValueChanged(SpinnerInputView.this, false);
                        }
                    }
                });
            }
            else
            {
                Log.w(TAG, "Cannot find spinner index for value: " + value);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first index whose item's toString equals the value, or -1; with duplicate labels
     * the earliest wins.
     */
    private int getSpinnerIndexForStringValue(String stringValue) {
        Adapter adapter = spinner.getAdapter();
        for (int i=0; i<adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item != null && item.toString().equals(stringValue)) {
                return i;
            }
        }

        return -1;
    }

}
