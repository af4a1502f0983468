/*
 * Routes agent mouse events on the shared screen to the right target. While sharing is not paused,
 * it matches the event's source id to an allowed agent, asks the PermissionChecker for the
 * z-ordered views at the point and inspects the first one. An interactive WebView gets the event
 * through its click manager, and a mouse-up on an interactive, clickable input element is reported
 * to the agent. Anything not handled there is replayed as a touch by AndroidClickDispatcher. Every
 * event is reported as consumed.
 */
package com.mivotor.assist.sdk.mouse.impl;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mivotor.assist.sdk.aed.impl.AssistAEDInputManager;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.input.InputElement;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.InteractiveStatusViewHolder;
import com.mivotor.assist.sdk.permissions.PermissionChecker;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class ScreenShareClickedHandler implements OnMouseEventListener {
    private static final String TAG = ScreenShareClickedHandler.class.getSimpleName();

    private final AssistAEDScreenManager screenManager;
    private final AssistCore core;
    private final AssistAEDInputManager aedInputManager;
    private final AndroidClickDispatcher androidClickDispatcher;
    private final PermissionChecker permissionChecker;

    public ScreenShareClickedHandler(AssistAEDScreenManager screenManager, AssistCore core, AssistAEDInputManager aedInputManager, PermissionChecker permissionChecker) {
        this.screenManager = screenManager;
        this.core = core;
        this.aedInputManager = aedInputManager;
        this.permissionChecker = permissionChecker;
        this.androidClickDispatcher = new AndroidClickDispatcher(core);
    }

    @Override
    public boolean onMouseEvent(MouseEvent event) {
        if (!screenManager.isScreenSharingPaused()) {
            int statusBarHeight = ScreenHelper.getStatusBarHeight(core.getCurrentActivity());
            // The lookup uses y plus the status bar height, e.g. 500 + 24 = 524; the dispatcher is
            // later given the original event, not this y.
            int y = event.getY() + statusBarHeight; //offset for host application
            ViewGroup contentView = (ViewGroup) ScreenHelper.getContentView(core.getCurrentActivity());

            List<InteractiveStatusViewHolder> viewsAtClickLocation = new ArrayList<>();
            List<Agent> agentsAllowedInCobrowse = screenManager.getAgentsAllowedInCobrowse();

            // Events whose id is not in the allowed agent list reach no view.
            Agent agentSource = getSourceOfEvent(agentsAllowedInCobrowse, event.getSourceId());
            if (agentSource == null) {
                Log.d(TAG, "onMouseEvent: Could not recognise source of Mouse event - ignoring event");
            } else {
                permissionChecker.getZOrderedViewsAtLocation(contentView, viewsAtClickLocation, agentsAllowedInCobrowse, event.getX(), y, core.getKeyboardAdjustPanYOffset(), agentSource);

                if (viewsAtClickLocation.size() == 0) {
                    Log.e(TAG, "Did not find any views at location x: " + event.getX() + ",y:" + y);
                } else {
                    // Element 0 is taken as the clicked view; the whole list still goes to the
                    // dispatcher so it can disable the non-interactive views in it.
                    InteractiveStatusViewHolder clickedView = viewsAtClickLocation.get(0);
                    boolean clickEventHandled = hasClickBeenHandledByInteractiveWebViewOrInputView(event, clickedView);
                    if (!clickEventHandled) {
                        androidClickDispatcher.dispatchClickToAndroidApp(event, viewsAtClickLocation);
                    }
                }
            }
        }
        return true;
    }

    /**
     * A linear search that returns the first agent with a matching id, or null when nothing
     * matches or the list is empty.
     */
    private Agent getSourceOfEvent(List<Agent> allowedAgents, int agentSourceId) {
        for (Agent agent : allowedAgents) {
            if (agent.getId() == agentSourceId) {
                return agent;
            }
        }
        return null;
    }

    /**
     * @return True if the click has been handled by an interactive {@link WebView} or {@link InputElement}.
     */
    private boolean hasClickBeenHandledByInteractiveWebViewOrInputView(MouseEvent event, InteractiveStatusViewHolder interactiveStatusViewHolder) {
        // Starts as true so that a missing view returns handled and nothing is dispatched.
        boolean handled = true;

        if (interactiveStatusViewHolder.getInteractive()) {

            View view = interactiveStatusViewHolder.getView();

            if (view == null) {
                Log.e(TAG, "View is null - device may have rotated");
                return handled;
            }

            Integer id = (Integer) view.getTag(ResourceHelper.getStringId(core.getApplicationContext(), "input_element_id_tag"));
            if (view instanceof WebView) {
                InputtableWebViewWrapper inputWebview = aedInputManager.getInputtableWebViewWrapper((WebView) view);
                if (inputWebview != null) {
                    Log.v(TAG, "dispatching click to WebView");
                    // The click manager's answer decides the outcome: when it returns false, the
                    // event falls through to the Android dispatch.
                    return inputWebview.getWebViewClickManager().onMouseEvent(event);
                } else {
                    Log.e(TAG, "Could not find inputtableWebviewWrapper");
                }
            } else if (id != null) {
                InputElement inputView = aedInputManager.getInputElement(id);
                // Down and move events on such an element are not handled here and are dispatched
                // to the app instead.
                if (event.getType() == MouseEventType.MOUSE_UP && inputView != null && inputView.isClickable()) {
                    Log.v(TAG, "dispatching input element clicked to Agent");
                    aedInputManager.sendInputElementClickedMessage(inputView, event.getSourceId());
                    return true;
                }
            }
        }

        // Non-interactive views, WebViews without a wrapper and input elements not found by id all
        // end here and are dispatched to the app.
        return false;
    }

}
