/*
 * Handles INITIALISATION_SUCCESS by reading the server's swift-version field, storing it on the
 * UCImpl, and then announcing the session start, which also sends the capabilities message.
 */
package com.mivotor.fcsdk.android.uc.impl.handler;

import android.util.Log;

import com.mivotor.fcsdk.android.uc.impl.UCImpl;

import org.json.JSONObject;

/**
 * Handler for Initialisation Success messages.
 * 
 * 
 */
public class InitialisationSuccessHandler extends UCServerMessageHandler {
    private final String TAG = "InitialisationSuccessHandler";

    /**
     * Construct an InitialisationSuccessHandler for the given UC instance.
     * 
     * @param uc
     *            Instance of UCImpl to notify.
     */
    public InitialisationSuccessHandler(UCImpl uc) {
        super(uc);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) {
        int swiftVersion = 0;

        try {
            String versionString = serverMessage
                    .getString("swift-version");
            // A missing field or a non-numeric value is caught and logged, and the version stays
            // 0, so the session still starts; for example, "3" gives 3.
            swiftVersion = Integer.valueOf(versionString).intValue();
            Log.d(TAG, "SWIFT version number " + versionString);
        } catch (Exception e) {
            Log.e(TAG, "Could not determine SWIFT version number.");
        }

        // The version is set before onSessionStarted, so a phone created from a listener callback
        // already receives it.
        getUc().setSwiftVersion(swiftVersion);

        getUc().onSessionStarted();
    }
}
