package com.mivotor.fcsdk.android.phone.impl;

import com.mivotor.fcsdk.android.impl.ServerMessageBuilder;

import org.acbrtc.IceCandidate;
import org.json.JSONObject;

/**
 * <p>
 * Message definitions used to communicate with the Call Server.
 * </p>
 * 
 */
public abstract class CallServerMessageBuilder extends ServerMessageBuilder {

    // Server message types

    /**
     * Message type constant for an offer request.
     */
    public static final String MESSAGE_TYPE_OFFER_REQUEST = "OFFER_REQUEST";

    /**
     * Message type constant for an offer message.
     */
    public static final String MESSAGE_TYPE_OFFER = "OFFER";

    /**
     * Message type constant for an established message.
     */
    public static final String MESSAGE_TYPE_ESTABLISHED = "ESTABLISHED";

    /**
     * Message type constant for a "ERROR".
     */
    public static final String MESSAGE_TYPE_ERROR = "ERROR";

    /**
     * Message type constant for a "END".
     */
    public static final String MESSAGE_TYPE_END = "END";

    /**
     * Message type constant for a "RINGING".
     */
    public static final String MESSAGE_TYPE_RINGING = "RINGING";

    /**
     * Message type constant for a ping message.
     */
    public static final String MESSAGE_TYPE_PING = "PING";

    /**
     * Message type constant for a remote held message.
     */
    public static final String MESSAGE_TYPE_REMOTE_HELD = "REMOTE_HELD";

    /**
     * Message type constant for a remote unheld message.
     */
    public static final String MESSAGE_TYPE_REMOTE_UNHELD = "REMOTE_UNHELD";

    /**
     * Message type constant for a display name message.
     */
    public static final String MESSAGE_TYPE_DISPLAY_NAME = "DISPLAYNAME";

    /**
     * Message type constant for a call configuration message.
     */
    public static final String MESSAGE_TYPE_CALL_CONFIG = "CALL_CONFIG";

    /**
     * Message type constant for a connect message.
     */
    public static final String MESSAGE_TYPE_CONNECT = "CONNECT";

    /**
     * Message type constant for a pong message.
     */
    public static final String MESSAGE_TYPE_PONG = "PONG";

    /**
     * Message type constant for a ice candidate message.
     */
    public static final String MESSAGE_TYPE_CANDIDATE = "ICE_CANDIDATE";

    /**
     * Message type constant for a "OK".
     */
    public static final String MESSAGE_TYPE_OK = "OK";

    /**
     * Message type constant for a dtmf message.
     */
    public static final String MESSAGE_TYPE_DTMF = "DTMF";

    /**
     * Message type constant for a "ANSWER".
     */
    public static final String MESSAGE_TYPE_ANSWER = "ANSWER";

    // Message fields
    /**
     * Message field for the swift version.
     */
    public static final String MESSAGE_FIELD_SWIFT_VERSION = "swift-version";

    /**
     * Message field for the sdp.
     */
    public static final String MESSAGE_FIELD_SDP = "sdp";

    /**
     * Message field for the line index in the media description in an SDP.
     */
    public static final String MESSAGE_FIELD_CANDIDATE_LINE_INDEX = "sdpMLineIndex";

    /**
     * Message field for the candidate.
     */
    public static final String MESSAGE_FIELD_CANDIDATE = "candidate";

    /**
     * Message field for the id of the media stream in the media description of an SDP.
     */
    public static final String MESSAGE_FIELD_CANDIDATE_MID = "sdpMid";

    /**
     * Message field for the call id.
     */
    public static final String MESSAGE_FIELD_CALL_ID = "callId";

    /**
     * Message field for the remote party.
     */
    public static final String MESSAGE_FIELD_REMOTE_PARTY = "remoteParty";

    /**
     * Message field for the display name.
     */
    public static final String MESSAGE_FIELD_DISPLAY_NAME = "displayName";

    /**
     * Message field for the remote address.
     */
    public static final String MESSAGE_FIELD_REMOTE_ADDRESS = "remoteAddress";

    /**
     * Message field for the code.
     */
    public static final String MESSAGE_FIELD_CODE = "code";

    /**
     * Message field for the error type.
     */
    public static final String MESSAGE_FIELD_ERROR_TYPE = "errorType";

    /**
     * Message field for an reason phrase.
     */
    public static final String MESSAGE_FIELD_REASON_PHRASE = "reasonPhrase";

    // Call config fields
    /**
     * Message field for ice server.
     */
    public static final String MESSAGE_FIELD_CALL_CONFIG_ICE_SERVERS = "iceServers";

    /**
     * Message field for url.
     */
    public static final String MESSAGE_FIELD_CALL_CONFIG_URLS = "urls";

    /**
     * Message field for username.
     */
    public static final String MESSAGE_FIELD_CALL_CONFIG_USERNAME = "username";

    /**
     * Message field for credentials.
     */
    public static final String MESSAGE_FIELD_CALL_CONFIG_CREDENTIAL = "credential";

    // Error types
    /**
     * Message type indicating that the error was as a result of a busy message.
     */
    public static final String MESSAGE_ERROR_TYPE_BUSY = "BUSY";

    /**
     * Message type indicating that the error was as a result of a remote party not found.
     */
    public static final String MESSAGE_ERROR_TYPE_NOT_FOUND = "NOTFOUND";

    /**
     * Message type indicating that the error was as a result of a say no match found.
     */
    public static final String MESSAGE_ERROR_TYPE_NO_MATCH = "NOMATCH";

    /**
     * Message type indicating that the error was as a result of a timeout.
     */
    public static final String MESSAGE_ERROR_TYPE_TIMEOUT = "TIMEOUT";

    /**
     * Message type indicating that the error was as a result of a say failed.
     */
    public static final String MESSAGE_ERROR_TYPE_FAILED = "FAILED";

    /**
     * Create a connectMessage.
     * 
     * @param callId The call id.
     * @param remoteAddress The remote address.
     * @return The connect message.
     */
    public static final JSONObject createConnectMessage(final String callId,
                                                        final String remoteAddress) {
        // Arguments after the type go in as alternating field name and value, so names and values
        // must stay paired in this order. Here callId and remoteAddress become the two fields of a
        // CONNECT message.
        return createMessageWithType(CallServerMessageBuilder.MESSAGE_TYPE_CONNECT,
                        CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID,
                        callId,
                        CallServerMessageBuilder.MESSAGE_FIELD_REMOTE_ADDRESS,
                        remoteAddress);
    }

    /**
     * Create an offer message.
     * 
     * @param callId The call id.
     * @param sdp The sdp message.
     * @return The JSONObject response message.
     */
    public static final JSONObject createOfferMessage(final String callId,
                                               final String sdp) {
        // OFFER and ANSWER carry the same two fields, callId and sdp, and differ only in the type
        // string. The SDP text is passed through as given.
        return createMessageWithType(CallServerMessageBuilder.MESSAGE_TYPE_OFFER,
                CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID,
                callId,
                CallServerMessageBuilder.MESSAGE_FIELD_SDP,
                sdp);
    }

    /**
     * Create an answer mesage.
     * 
     * @param callId The call id.
     * @param sdp The sdp.
     * @return The JSONObject response message.
     */
    public static final JSONObject createAnswerMessage(final String callId,
                                                       final String sdp) {
        // Same layout as the offer, but with the type ANSWER instead of OFFER.
        return createMessageWithType(CallServerMessageBuilder.MESSAGE_TYPE_ANSWER,
                CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID,
                callId,
                CallServerMessageBuilder.MESSAGE_FIELD_SDP,
                sdp);
    }

    /**
     * Create a dtmf message.
     * 
     * @param callId The call id.
     * @param code The detected code from the dtmf.
     * @return The JSONObject response message.
     */
    public static final JSONObject createDtmfMessage(final String callId,
                                              final String code) {
        // The tone is sent as the string stored under "code", next to the call id.
        return createMessageWithType(CallServerMessageBuilder.MESSAGE_TYPE_DTMF,
                CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID,
                callId,
                CallServerMessageBuilder.MESSAGE_FIELD_CODE,
                code);
    }

    /**
     * Create a pong message.
     * 
     * @return The JSONObject response message.
     */
    public static final JSONObject createPongMessage() { 
        // PONG carries only the type and no call id, so it is not tied to any one call.
        return createMessageWithType(CallServerMessageBuilder.MESSAGE_TYPE_PONG);
    }

    /**
     * Create a ok message.
     * 
     * @param callId The call id.
     * @return The JSONObject response message.
     */
    public static final JSONObject createOkMessage(final String callId) {
        // OK, END and RINGING each carry only the call id and are told apart only by their type
        // string.
        return createMessageWithType(CallServerMessageBuilder.MESSAGE_TYPE_OK,
                CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID,
                callId);
    }

    /**
     * Create an end message.
     * 
     * @param callId The call id.
     * @return The JSONObject response message.
     */
    public static final JSONObject createEndMessage(final String callId) {
        return createMessageWithType(CallServerMessageBuilder.MESSAGE_TYPE_END,
                CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID,
                callId);
    }

    /**
     * Create a ringing message.
     * 
     * @param callId The call id.
     * @return The JSONObject response message.
     */
    public static final JSONObject createRingingMessage(final String callId) {
        return createMessageWithType(CallServerMessageBuilder.MESSAGE_TYPE_RINGING,
                CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID,
                callId);
    }

    /**
     * Create an error message.
     * 
     * @param callId The call id.
     * @param errorType The type of error.
     * @param reason The reason for the error.
     * @return The JSONObject response message.
     */
    public static final JSONObject createErrorMessage(final String callId,
                                                      final String errorType,
                                                      final String reason) {
        // Three field pairs follow the type. The errorType value is a plain string, and the
        // MESSAGE_ERROR_TYPE_* constants in this class hold values for it such as "BUSY" and
        // "TIMEOUT". The reason text goes under reasonPhrase.
        return createMessageWithType(CallServerMessageBuilder.MESSAGE_TYPE_ERROR,
                CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID,
                callId,
                CallServerMessageBuilder.MESSAGE_FIELD_ERROR_TYPE,
                errorType,
                CallServerMessageBuilder.MESSAGE_FIELD_REASON_PHRASE,
                reason);
    }

    /**
     * Create an ice candidate message.
     * 
     * @param callId The call id.
     * @param candidate The ice candidate.
     * @return The JSONObject response message.
     */
    public static JSONObject createIceCandidateMessage(final String callId,
                                                       final IceCandidate candidate) {
        // The candidate's sdp text goes under the field "candidate", not "sdp". sdpMid and
        // sdpMLineIndex tie it to its media section. A null candidate throws NullPointerException
        // on the field access before any message is built.
        return createMessageWithType(CallServerMessageBuilder.MESSAGE_TYPE_CANDIDATE,
                CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID,
                callId,
                CallServerMessageBuilder.MESSAGE_FIELD_CANDIDATE,
                candidate.sdp,
                CallServerMessageBuilder.MESSAGE_FIELD_CANDIDATE_MID,
                candidate.sdpMid,
                CallServerMessageBuilder.MESSAGE_FIELD_CANDIDATE_LINE_INDEX,
                candidate.sdpMLineIndex);
    }
}
