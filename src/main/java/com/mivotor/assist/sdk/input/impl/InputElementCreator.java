package com.mivotor.assist.sdk.input.impl;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivotor.assist.sdk.input.InputElement;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class InputElementCreator
{

    private static final String TAG = InputElementCreator.class.getName();

    /**
     * Static, so group ids persist across calls until clearRadioMap; the map holds references to
     * RadioGroup views.
     */
    private static Map<RadioGroup, Integer> radioGroupIdMap = new HashMap<RadioGroup, Integer>();
    /**
     * Ids start at 1, so descriptors read "radio1", "radio2", and so on.
     */
    private static AtomicInteger nextRadioGroupId = new AtomicInteger(1);

    public static InputElement createFromWebDescriptor(InputtableWebViewWrapper parent, String descriptor) throws JSONException
    {
        // Location is fixed at 0,0; throws JSONException if the descriptor is not valid JSON.
        return new WebViewInputElement(parent, descriptor, 0, 0);
    }

    /**
     * Clears the radio button map.
     */
    public static void clearRadioMap()
    {
        // The counter is not reset, so groups seen after clearing get fresh ids.
        radioGroupIdMap.clear();
    }

    /**
     * Creates an instance of the common InputElement interface that encapsulates the given View.
     * @param id unique identifier for the InputElement
     * @param view a view to encapsulate
     * @return the input element, or null if the view is not a supported input
     */
    public static InputElement createFromView(int id, View view)
    {
        AbstractInputView inputElement = null;
        // Create the appropriate input element.
        if(view instanceof EditText)
        {
            inputElement = new TextInputView((TextView)view, id);
        }
        else if (view instanceof CheckBox)
        {
            inputElement = new CheckBoxInputView((CheckBox)view, id);
        }
        else if (view instanceof Spinner)
        {
            inputElement = new SpinnerInputView((Spinner)view, id);
        }
        else if (view instanceof RadioButton)
        {
            // Radio buttons in the same group share a group id
            ViewParent parent = view.getParent();
            // A radio button outside a RadioGroup yields null, like an unsupported view.
            if (parent instanceof RadioGroup)
            {
                int groupId;
                if (radioGroupIdMap.containsKey(parent))
                {
                    groupId = radioGroupIdMap.get(parent);
                }
                else
                {
                    // The first button seen in a group assigns its id; later siblings reuse it.
                    groupId = nextRadioGroupId.getAndIncrement();
                    radioGroupIdMap.put((RadioGroup)parent, groupId);
                }

                inputElement = new RadioButtonInputView((RadioButton)view, id, groupId);
            }
            else
            {
                Log.w(TAG, "Radio button parent is not a radioGroup...skipping");
            }
        }
        return inputElement;
    }

}
