/*
 * Common contract for form inputs, native views or web elements, that report a JSON descriptor and
 * screen position and apply remote value changes.
 */
package com.mivotor.assist.sdk.input;

import android.graphics.Point;

import org.json.JSONObject;

/**
 * A representation of an input element
 *
 */
public interface InputElement
{

    JSONObject getDescriptor();

    void valueChangedRemotely(JSONObject descriptor, JSONObject valueChangeMessage);

    int getId();

    boolean isClickable();

    Point getLocationOnScreen();

    void setOnElementChangedListener(OnElementChangedListener elementChangedListener);
}
