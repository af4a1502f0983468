/*
 * Radio input that tags its descriptor with a group key, so buttons built with the same groupId
 * can be matched up.
 */
package com.mivotor.assist.sdk.input.impl;

import android.widget.RadioButton;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioButtonInputView extends CompoundButtonInputView
{

    private int groupId;

    public RadioButtonInputView(RadioButton compoundButton, int id, int groupId)
    {
        super(compoundButton, id);
        this.groupId = groupId;
    }

    @Override
    public String getType()
    {
        return "radio";
    }

    @Override
    public JSONObject getDescriptor()
    {
        JSONObject descriptor = super.getDescriptor();

        try
        {
            // Group id 3 becomes the key "radio3"; every button given the same groupId shares this
            // key.
            descriptor.put("radioGroup", "radio"+groupId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return descriptor;
    }

}
