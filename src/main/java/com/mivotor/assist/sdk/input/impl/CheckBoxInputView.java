/*
 * Checkbox flavour of the compound-button input, reporting type "checkbox" in its descriptor.
 */
package com.mivotor.assist.sdk.input.impl;

import android.widget.CheckBox;

public class CheckBoxInputView extends CompoundButtonInputView
{
    public CheckBoxInputView(CheckBox compoundButton, int id)
    {
        super(compoundButton, id);
    }

    @Override
    public String getType()
    {
        return "checkbox";
    }

}
