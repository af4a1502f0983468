/*
 * Wraps an Android View as an InputElement: subclasses supply the type string, and this base
 * builds the shared descriptor fields type, index and label. The label comes from the view's
 * content description or, failing that, from a single non-editable TextView sibling. Subclasses
 * that change their view for remote edits post the work through runOnUiThread, so view mutation
 * happens on the main looper. They read the registered listener through
 * getOnElementChangedListener to report the change.
 */
package com.mivotor.assist.sdk.input.impl;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import com.mivotor.assist.sdk.input.InputElement;
import com.mivotor.assist.sdk.input.OnElementChangedListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractInputView implements InputElement
{

    private View view;
    private int id;
    private OnElementChangedListener elementChangedListener;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
     * them.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    public AbstractInputView(View view, int id)
    {
        this.view = view;
        this.id = id;
    }

    @Override
    public JSONObject getDescriptor()
    {
        JSONObject descriptor = null;
        try
        {
            descriptor = new JSONObject();
            descriptor.put("type", getType());
            descriptor.put("index", id);
            descriptor.put("label", getLabel());

        }
        catch (JSONException e)
        {
            // Any JSON failure discards the partial object and returns null.
            e.printStackTrace();
            descriptor = null;
        }
        return descriptor;
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public Point getLocationOnScreen()
    {
        // Filled with x then y, in screen pixels, for the view's top-left corner.
        int coords[] = new int[2];
        view.getLocationOnScreen(coords);

        return new Point(coords[0], coords[1]);
    }

    abstract String getType();

    protected void runOnUiThread(Runnable runnable)
    {
        // Posts rather than runs, so even on the main thread the runnable executes later, after
        // the caller returns.
        uiHandler.post(runnable);
    }

    /**
     * Returns a label for the input element. First it returns the content description
     * associated with that element (if any).

     * If there is no content description, this method looks through the siblings
     * for a TextView and returns its text (unless multiple were found).

     * If steps 1 & 2 fail, it returns empty text.
     */
    protected String getLabel()
    {
        String label = "";
        // A non-null but empty content description still wins and yields an empty label.
        if (view.getContentDescription() != null)
        {
            label = view.getContentDescription().toString();
        }
        else
        {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup)
            {
                ViewGroup parentGroup = (ViewGroup)parent;

                TextView labelView = null;
                for(int i=0;i<parentGroup.getChildCount();i++)
                {
                    View sibling = parentGroup.getChildAt(i);
                    // Skips the view itself and EditText, which extends TextView, so only static
                    // text counts as a label candidate.
                    if ((sibling != view) && (sibling instanceof TextView) && !(sibling instanceof EditText))
                    {
                        if (labelView == null)
                        {
                            labelView = (TextView) sibling;
                        }
                        else
                        {
                            // A second candidate makes the label ambiguous, so none is used; e.g.
                            // siblings TextView 'Name', EditText and TextView 'Hint' yield an
                            // empty label.
                            labelView = null;
                            break;
                        }
                    }
                }

                if (labelView != null)
                {
                    label = labelView.getText().toString();
                }
            }
        }

        return label;
    }

    @Override
    public void setOnElementChangedListener(OnElementChangedListener onElementChangedListener)
    {
        this.elementChangedListener = onElementChangedListener;
    }

    protected OnElementChangedListener getOnElementChangedListener()
    {
        return elementChangedListener;
    }

}
