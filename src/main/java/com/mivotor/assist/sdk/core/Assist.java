package com.mivotor.assist.sdk.core;

import android.app.Application;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.core.exceptions.AssistNotInCobrowseException;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.resources.ResourceHelper;

/**
 * Assist provides the methods needed to create a cobrowse session and provide support to the customer.
 */
public final class Assist {

    /**
     * Set by startSupport and cleared by endSupport. While it is null, most methods below log an
     * error and do nothing.
     */
    private static AssistCore core;

    private static final String TAG = Assist.class.getSimpleName();
    public static int PRIVATE_VIEW_TAG = -34629;
    public static String PERMISSIONS_RES_ID_KEY = "PERMISSIONS";

    private Assist() {
        // Non-instantiable class. Everything is static.
    }

    /**
     * Starts cobrowse.
     * Uses default configuration settings.
     * This is equivalent to calling startSupport(new AssistConfigBuilder(application).build(), application, listener).
     * See {@link AssistConfigBuilder#AssistConfigBuilder(Application)} and {@link AssistConfigBuilder#build()}
     * for full listing of default configuration settings which will be used.
     * @param application
     * @param listener
     */
    public static void startSupport(Application application, AssistListener listener) {
        // The application must implement AssistApplication, otherwise this cast throws
        // ClassCastException.
        core = ((AssistApplication) application).getAssistCore();
        core.startSupport(new AssistConfigBuilder(application).build(), listener);
    }

    /**
     * Starts cobrowse with provided settings.
     * @param application
     * @param listener
     * @param config
     */
    public static void startSupport(AssistConfig config, Application application, AssistListener listener) {
        // Same cast requirement as above. The given config is passed on unchanged.
        core = ((AssistApplication) application).getAssistCore();
        core.startSupport(config, listener);
    }

    /**
     * Terminates cobrowse.
     */
    public static void endSupport() {
        // Must follow startSupport, because core is used here without a null check. The far end is
        // told first, then the session is ended locally and core is dropped.
        core.sendConsumerEndSupport();
        core.endSupport();
        core = null;
    }

    /**
     * Allows embedding of interactive mobile content into the cobrowse session which the agent
     * can fully interact with.
     *
     * @return the AssistDocumentShareManager which allows for the embedding of interactive mobile content.
     * @throws AssistNotInCobrowseException if we are not currently in a cobrowse session
     */
    public static AssistDocumentShareManager getDocumentShareManager() throws AssistNotInCobrowseException {
        // Unlike the other calls, this one throws instead of logging when there is no session.
        if(core == null) {
            throw new AssistNotInCobrowseException("Not in cobrowse");
        }
        return core.getDocumentShareManager();
    }

    /**
     * Sets the permission status of a view.
     *
     * @param permissionMarker value of marker to be set for a view.
     * @param view the view for which the marker should be set.
     */
    public static void setPermissionForView(final String permissionMarker, final View view) {
        // With no session, the view is silently left untagged.
        if (core != null) {
            int permissionId = ResourceHelper.getId(core.getApplicationContext(), "PERMISSIONS");

            // Only resource ids above zero are used. Otherwise the view is not tagged and an error
            // is logged.
            if (permissionId > 0) {
                view.setTag(permissionId, permissionMarker);
            } else {
                Log.e(TAG, "Unable to set permission for view - PERMISSIONS resource ID not found");
            }
        }
    }

    /**
     * Adds an agent to the allow list resulting in their being able to see the current screen of the Consumer Application
     * @param agent the agent to add to the allow list
     */
    public static void allowCobrowseForAgent(Agent agent) {
        if (isCoreAvailable()) {
            core.allowCobrowseForAgent(agent);
        }
    }

    /**
     * Removes an agent from the allow list resulting in them no longer being able to see the current screen of the Consumer Application
     * @param agent the agent to remove from the allow list
     */
    public static void disallowCobrowseForAgent(Agent agent) {
        if (isCoreAvailable()) {
            core.disallowCobrowseForAgent(agent);
        }
    }

    /**
     * Pauses the cobrowsing session.
     */
    public static void pauseCobrowse() {
        if (isCoreAvailable()) {
            core.pauseCobrowse();
        }
    }

    /**
     * Resumes an already running cobrowsing session.
     */
    public static void resumeCobrowse() {
        if (isCoreAvailable()) {
            core.resumeCobrowse();
        }
    }

    /**
     * Checks that {@link AssistCore core} is available and isn't null
     *
     * @return true if core isn't null
     */
    private static boolean isCoreAvailable() {
        boolean coreAvailable = true;

        if (core == null) {
            Log.e(TAG, "Unable to carry out action - Not in a session");
            coreAvailable = false;
        }

        return coreAvailable;
    }
}
