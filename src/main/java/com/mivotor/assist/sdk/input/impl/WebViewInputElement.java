/*
 * Represents one input inside a web page by holding its JSON descriptor rather than a View. Remote
 * edits are stamped with the wrapper's screen id and forwarded to the wrapper's update call
 * together with the current descriptor. updateDescriptor replaces the held descriptor and notifies
 * the listener with the caller's local/remote flag. Position is the fixed x and y passed at
 * construction.
 */
package com.mivotor.assist.sdk.input.impl;

import android.graphics.Point;
import android.util.Log;

import com.mivotor.assist.sdk.input.OnElementChangedListener;
import com.mivotor.assist.sdk.input.WebInputElement;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewInputElement implements WebInputElement
{

    private static final String TAG = WebViewInputElement.class.getSimpleName();

    private JSONObject descriptor;
    private InputtableWebViewWrapper parent;
    private OnElementChangedListener elementChangedListener;
    private final int y;
    private final int x;

    public WebViewInputElement(InputtableWebViewWrapper parent, String descriptor, int x, int y) throws JSONException
    {
        // Parsed eagerly, so malformed JSON fails the constructor with JSONException instead of
        // producing an element.
        this.descriptor = new JSONObject(descriptor);
        this.parent = parent;
        this.x = x;
        this.y = y;
    }

    @Override
    public JSONObject getDescriptor()
    {
        return descriptor;
    }

    @Override
    public int getId()
    {
        // Returns -1 when the descriptor lacks an integer index.
        int id = -1;
        try
        {
            id = descriptor.getInt("index");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    public void valueChangedRemotely(JSONObject descriptor, JSONObject valueChangeMessage)
    {
        try
        {
            // Mutates the caller's message in place, adding screenId before it is serialised as
            // the command.
            valueChangeMessage.put("screenId", parent.getScreenId());
            updateWebUI(valueChangeMessage.toString());
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Error updating screenId in WebViewInputElement", e);
        }
    }

    @Override
    public boolean isClickable()
    {
        boolean isClickable = false;
        try
        {
            // Only descriptors of type "text" count as clickable; a missing type gives false.
            isClickable = descriptor.getString("type").equals("text");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return isClickable;
    }

    @Override
    public Point getLocationOnScreen()
    {
        return new Point(x,y);
    }

    @Override
    public void updateDescriptor(String inputElementDescriptorJSON, boolean changeOriginatedLocally)
    {
        try
        {
            // On a parse failure the old descriptor is kept and no listener is notified.
            descriptor = new JSONObject(inputElementDescriptorJSON);
            if (elementChangedListener != null)
            {
                elementChangedListener.onInputElementValueChanged(this, changeOriginatedLocally);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void updateWebUI(String command)
    {
        JSONObject data = new JSONObject();
        JSONArray descriptors = new JSONArray();
        // Sends the descriptor as held now, so the latest updateDescriptor call decides what the
        // wrapper receives, wrapped as {"descriptors":[...]}.
        descriptors.put(descriptor);

        try
        {
            data.put("descriptors", descriptors);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        parent.update(data.toString(), command);
    }

    @Override
    public void setOnElementChangedListener(OnElementChangedListener onElementChangedListener)
    {
        this.elementChangedListener = onElementChangedListener;
    }

}
