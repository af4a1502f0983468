package com.mivotor.fcsdk.android.uc.impl;

import android.os.Build;

import com.mivotor.fcsdk.android.impl.ServerMessageBuilder;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builder for UC Server Messages
 * 
 * 
 */
public abstract class UCServerMessageBuilder extends ServerMessageBuilder {
    /**
     * Source of client-version. It is split on dots, see getSdkVersionString.
     */
    private static final String SDK_VERSION = "3.2.2.1.1";

    /** Initialise message type constant. */
    public static final String MESSAGE_TYPE_INITIALISE = "INITIALISE";

    /** Capabilities message type constant. */
    public static final String MESSAGE_TYPE_ENDPOINT_CAPABILITIES =
            "CAPABILITIES";

    /** Initialise success message type constant. */
    public static final String MESSAGE_TYPE_INITIALISATION_SUCCESS =
            "INITIALISATION_SUCCESS";

    /** Initialise failure message type constant. */
    public static final String MESSAGE_TYPE_INITIALISATION_ERROR =
            "INITIALISATION_ERROR";

    /** System failure message type constant. */
    public static final String MESSAGE_TYPE_SYSTEM_FAILURE = "SYSTEM_FAILURE";

    /** Generic error type constant. */
    public static final String MESSAGE_TYPE_GENERIC_ERROR = "GENERIC_ERROR";

    /** Capabilities field - value is a JSON object containing capabilities. */
    public static final String MESSAGE_FIELD_CAPABILITIES = "capabilities";

    /**
     * Capabilities field - value is a boolean indicating whether trickle ICE is
     * required.
     */
    public static final String MESSAGE_FIELD_CAPABILITIES_REQUIRES_TRICKLE_ICE =
            "requires-trickle-ice";

    /** Capabilities field - value is a boolean indicating whether BUNDLE SDP is supported. */
    public static final String MESSAGE_FIELD_CAPABILITIES_SUPPORTS_BUNDLE =
            "supports-bundle";

    /**
     * Capabilities field - value is a boolean indicating whether
     * renegotiation is supported.
     */
    public static final String MESSAGE_FIELD_CAPABILITIES_SUPPORTS_RENEGOTIATION =
            "supports-renegotiation";

    /**
     * Capabilities field - value is a list of media transports supported.
     */
    public static final String MESSAGE_FIELD_CAPABILITIES_AVAILABLE_MEDIA_TRANSPORTS =
            "available-media-transports";

    /**
     * Capabilities field: Client name.
     */
    public static final String MESSAGE_FIELD_CAPABILITIES_CLIENT_NAME =
            "client-name";

    /**
     * Capabilities field: Client version.
     */
    public static final String MESSAGE_FIELD_CAPABILITIES_CLIENT_VERSION =
            "client-version";

    /**
     * Capabilities field: User agent.
     */
    public static final String MESSAGE_FIELD_CAPABILITIES_USER_AGENT =
            "user-agent";

    /** Generic error message contains field "reasonPhrase". */
    public static final String MESSAGE_FIELD_REASON = "reasonPhrase";
    
    /** Generic error message contains field "errorType". */
    public static final String MESSAGE_FIELD_ERROR = "errorType";

    /**
     * Computed once at class load as "Android <release> <device name>". It is sent both at the top
     * level and inside the capabilities object.
     */
    private static final String USER_AGENT_STRING = "Android "
        + getOSVersion() + " " + getDeviceName();

    /**
     * With "3.2.2.1.1" this is "0302020101". That is ten digits, so no padding is added and the
     * code is longer than eight digits.
     */
    private static final String SDK_VERSION_STRING = getSdkVersionString();

    /**
     * Create INITIALISATION message.
     * 
     * @return An INITIALISE message.
     */
    public static JSONObject createInitialisationMessage() {
        return createMessageWithType(MESSAGE_TYPE_INITIALISE);
    }

    /**
     * Create CAPABILITIES message.
     * 
     * @return A CAPABILITIES message.
     */
    public static JSONObject createCapabilitiesMessage() {
        JSONObject capabilityMap;

        try {
            capabilityMap = new JSONObject();
            capabilityMap
                .put(MESSAGE_FIELD_CAPABILITIES_REQUIRES_TRICKLE_ICE, false);
            capabilityMap.put(MESSAGE_FIELD_CAPABILITIES_SUPPORTS_BUNDLE, true);
            capabilityMap.put(
                MESSAGE_FIELD_CAPABILITIES_SUPPORTS_RENEGOTIATION, true);
            JSONArray mediaTransports =
                new JSONArray(Arrays.asList(new String[] {"WEBRTC_UDP"}));
            capabilityMap.put(
                MESSAGE_FIELD_CAPABILITIES_AVAILABLE_MEDIA_TRANSPORTS,
                mediaTransports);
            capabilityMap.put(MESSAGE_FIELD_CAPABILITIES_CLIENT_NAME, "Android");
            capabilityMap.put(MESSAGE_FIELD_CAPABILITIES_CLIENT_VERSION,
                SDK_VERSION_STRING);
            capabilityMap.put(MESSAGE_FIELD_CAPABILITIES_USER_AGENT,
                USER_AGENT_STRING);

            // user-agent appears both at the top level of the message and inside the capabilities
            // object.
            return createMessageWithType(MESSAGE_TYPE_ENDPOINT_CAPABILITIES,
                MESSAGE_FIELD_CAPABILITIES_USER_AGENT, USER_AGENT_STRING,
                MESSAGE_FIELD_CAPABILITIES, capabilityMap);
        } catch (JSONException jse) {
            // JSONException is wrapped in an unchecked exception so callers need not declare it.
            throw new IllegalArgumentException(
                "Failed to build CAPABILITIES SWIFT message.", jse);
        }
    }

    private static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model already begins with it. The match is
        // case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    private static String getSdkVersionString() {
        // Convert version to a numeric code with two digits per part, padded
        // with zeros to at least 8 digits. E.g. 2.3.2 becomes 02030200.
        String versionStringParts[] = SDK_VERSION.split("\\.");
        String eightDigitCode = "";
        for (String part : versionStringParts) {
            // Single-digit parts are left-padded to two digits. Longer parts are appended
            // unchanged, so a three-digit part breaks the two-digits-per-part layout.
            if (part.length() == 1) {
                part = "0" + part;
            }
            eightDigitCode += part;
        }
        // Zeros are appended on the right and only bring short codes up to eight digits. Longer
        // codes are never truncated.
        while (eightDigitCode.length() < 8) {
            eightDigitCode += "0";
        }
        return eightDigitCode;
    }
}
