/*
 * Callback that receives a view reported as changed.
 */
package com.mivotor.assist.sdk.overlay.view;

import android.view.View;

public interface AssistOnViewChangedListener {

    void onViewChanged(View view);

}
