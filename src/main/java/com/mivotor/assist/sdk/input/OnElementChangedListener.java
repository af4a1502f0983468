/*
 * Callback after an input value changes, flagged as local or remote.
 */
package com.mivotor.assist.sdk.input;

public interface OnElementChangedListener
{

    void onInputElementValueChanged(InputElement inputElement, boolean isValueChangedLocally);

}
