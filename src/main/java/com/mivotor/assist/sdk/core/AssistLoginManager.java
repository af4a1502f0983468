/*
 * Logs in to the Assist server. It builds a login URL from the config: the base64- and URL-encoded
 * target server, then an optional correlation id, then an optional UUI. It posts the login message
 * over plain HTTP or TLS and turns the token and address in the JSON reply into listener
 * callbacks. Each login uses a new instance whose connection, status and body fields are filled in
 * order: open the connection, write the body, then read status and body. On a timeout or a refused
 * connection, the host is resolved and each of its addresses is tried once with no further
 * fallback. Logout sends a DELETE on its own thread.
 */
package com.mivotor.assist.sdk.core;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.mivotor.assist.sdk.config.AssistConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DO NOT ADD TO ASSIST CUSTOMER PUBLIC APIs DOCUMENTATION.
 */
public final class AssistLoginManager {
    public static final String BUNDLE_KEY_FOR_SESSION_ID = "Assist.Login.SessionId";
    public static final String BUNDLE_KEY_FOR_ASSIST_USER_ID = "Assist.Login.UserId";
    public static final String DATA_KEY_ERROR = "Assist.Login.ErrorMsg";
    /**
     * sendMessageToAssistServer returns these negative codes, and login treats any negative result
     * as failure.
     */
    public static final int ERROR_CONNECTION_FAILED = -1;
    public static final int ERROR_LOGIN_FAILED = -2;
    private static final String TAG = AssistLoginManager.class.getSimpleName();
    private static final String ASSIST_SESSION_TOKEN_PROPERTY = "token";
    private static final String ASSIST_ADDRESS_PROPERTY = "address";
    private static final String ASSIST_BUNDLE_URL_PROPERTY = "bundle_base_url";
    private static final String ASSIST_REGISTRATION_DOMAIN_PROPERTY = "registrationDomain";
    private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
    private static final String CONTENT_TYPE_HEADER_VALUE = "application/json";
    private static final String USER_AGENT_HEADER_NAME = "User-Agent";
    /**
     * Built once from the device name and the platform codename; nothing separates "Android" from
     * the device name.
     */
    private static final String USER_AGENT_HEADER_VALUE = "Android" + android.os.Build.DEVICE + "/" + android.os.Build.VERSION.CODENAME;
    private static final int LOGIN_SUCCESS = 0;
    /**
     * Milliseconds, passed to setConnectTimeout; only the connect phase has a timeout.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_BUF_SIZE = 256;
    private final AssistConfig config;

    /**
     * Set by sendMessageToAssistServer and then used by sendRequest and getResponse, which is why
     * each login needs its own instance.
     */
    private HttpURLConnection httpConnection;

    //Populated based on HTTP response received.
    private int httpStatusCode;
    /**
     * Read by login after sendMessageToAssistServer returns; it stays null if no response body was
     * read.
     */
    private String httpResponseBody;

    private AssistLoginManager(AssistConfig config) {
        this.config = config;
    }

    //static helper method to kick off logging in!
    public static void login(AssistConfig config, String loginMsg, AssistLoginListener listener) {
        // Runs network I/O and all listener callbacks on the calling thread.
        String assistUserUri = config.getAssistConsumerUrl();
        String assistServerAddr = config.getAssistServerAddr();

        Log.d(TAG, "Login URL: " + assistUserUri);
        AssistLoginManager loginManager = new AssistLoginManager(config);
        try {
            assistUserUri = appendTargetServerUriParam(assistUserUri, assistServerAddr);
            if (config.getCorrelationId() != null && !config.getCorrelationId().isEmpty()){
                assistUserUri = appendCorrelationId(assistUserUri, config.getCorrelationId());
            }
            assistUserUri = appendUUI(config.getUUI(), assistUserUri);
            Log.d(TAG, "Login URL with targetServer param: " + assistUserUri);

            int result = loginManager.sendMessageToAssistServer(assistUserUri, loginMsg);
            // Covers both ERROR_CONNECTION_FAILED and ERROR_LOGIN_FAILED; a non-200 status also
            // ends up here.
            if (result < 0) {
                //See error values above
                listener.onLoginFailure("Failed to send message to Assist Server");
            } else {
                // Reaching this point means the server answered HTTP 200; a 200 with an empty body
                // is still a failure.
                if (TextUtils.isEmpty(loginManager.httpResponseBody)) {
                    listener.onLoginFailure("Empty response body");
                } else {
                    Log.d(TAG, "Login response received from server.");
                    JSONObject jsonObject = new JSONObject(loginManager.httpResponseBody);
                    // org.json's getString throws JSONException if the key is absent, which the
                    // catch below reports together with the raw body.
                    String token = jsonObject.getString(ASSIST_SESSION_TOKEN_PROPERTY);
                    String address = jsonObject.getString(ASSIST_ADDRESS_PROPERTY);
                    if (token != null) {
                        Log.d(TAG, "Encoded Assist session id received.");

                        if (address != null) {
                            Log.d(TAG,
                                    "Encoded Assist address: "
                                            + address);
                            listener.onLoginSuccess(token, address);
                        } else {
                            Log.e(TAG, "No encoded Assist address in " +
                                    "response.");
                            listener.onLoginFailure(
                                    "No encoded Assist " +
                                            "address in response.");
                        }
                    } else {
                        Log.e(TAG, "No encoded Assist session id in " +
                                "response.");
                        listener.onLoginFailure("No encoded Assist session" +
                                " id in response.");
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to URL encode query params in Assist consumer login URI",
                    e);
            listener.onLoginFailure("Failed to URL encode query params in Assist " +
                    "consumer login URI: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON string " + loginManager.httpResponseBody, e);
            listener.onLoginFailure(
                    "Error parsing JSON string " + loginManager.httpResponseBody + ": " + e.getMessage());
        }
    }

    /**
     * The UUI is appended as is, without URL encoding, and the URI is expected to already have a
     * query part.
     */
    private static String appendUUI(String uui, String assistUserUri) {
        if (uui != null) {
            Log.d(TAG, "Appending UUI: " + uui);
            assistUserUri = assistUserUri + "&uui=" + uui;
        }
        return assistUserUri;
    }

    /**
     * Fire-and-forget: the caller gets no result, the response code is never read, and failures
     * are only logged.
     */
    public static void logout(final String logoutUri) {
        Log.d(TAG, "Logging out using following URL: " + logoutUri);
        // Use a separate thread so that the caller is not blocked by the network request.
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(logoutUri);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("DELETE");
                    connection.connect();
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e(TAG, "Sending logout message failed", e);
                }
            }
        }, "Logout Thread");
        runner.start();
    }

    /**
     * Try to send the login message to the Assist server.
     *
     * @return 0 on success or one of {@link #ERROR_CONNECTION_FAILED} or
     * {@link #ERROR_LOGIN_FAILED} on error
     */
    private int sendMessageToAssistServer(String loginUri, String loginMsg) {
        // Returns -1 when no connection could be made. Otherwise it starts at 0 and adds
        // ERROR_LOGIN_FAILED on failure, which gives -2.
        int returnVal = -1;

        Log.d(TAG, "Sending message to Assist server...");
        httpConnection = getConnectionToAssistServer(loginUri, true);
        if (httpConnection == null) {
            // No point in trying again
            Log.e(TAG, "Failed to create a connection to '" + loginUri + "'");
            returnVal = ERROR_CONNECTION_FAILED;
        } else {
            // There has been no error at the point, set the return value to 0
            returnVal = 0;

            if (!sendMessageAndWaitForResponse(loginMsg)) {
                returnVal += ERROR_LOGIN_FAILED;
            }
        }

        return returnVal;
    }

    /**
     * Get a connection to Assist server.
     *
     * @param retryWithAlternativeHostAddress true if we can attempt to use other addresses associated with the
     *                                  host identifier when connecting fails.
     * @return the connected connection, or null if no connection could be made.
     */
    private HttpURLConnection getConnectionToAssistServer(String loginUri, boolean retryWithAlternativeHostAddress) {
        Log.d(TAG, "Creating connection to Assist server...");

        // Declared outside the try so that the catch blocks can hand the parsed URL to the
        // fallback.
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(loginUri);
            Log.d(TAG, "Using following URL: " + url.toExternalForm());
            connection = buildUrlConnection(url);

            // Enabling output makes HttpURLConnection use POST unless another method is set.
            connection.setDoOutput(true);
            connection.setRequestProperty(USER_AGENT_HEADER_NAME, USER_AGENT_HEADER_VALUE);
            connection.setRequestProperty(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_HEADER_VALUE);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);

            // This only opens the connection; the body is written later by sendRequest.
            connection.connect();
        } catch (SocketTimeoutException e) {
            // Only the first-level call may fall back, and the fallback calls pass false so they
            // never fall back again.
            if (retryWithAlternativeHostAddress) {
                connection = tryAlternativeAddressForHostOnConnectionFailure(loginUri, url, e);
            } else {
                Log.e(TAG,
                        "Connection timed out, we waited for " + CONNECTION_TIMEOUT + " seconds. Is the device " +
                                "connected to the network correctly?", e);
                connection = null;
            }
        } catch (ConnectException e) {
            if (retryWithAlternativeHostAddress) {
                connection = tryAlternativeAddressForHostOnConnectionFailure(loginUri, url, e);
            } else {
                Log.e(TAG, "Server refused the connection.", e);
                connection = null;
            }
        } catch (Exception e) {
            // Capture all cases we haven't considered
            Log.e(TAG, "Unexpected exception when attempting to connect with Assist server.", e);
            // Other failures, such as a malformed URL or an error setting up TLS, get no fallback
            // and yield null.
            connection = null;
        }

        return connection;
    }

    private HttpURLConnection buildUrlConnection(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        HttpURLConnection urlConnection;
        String protocol = url.getProtocol();

        // Any protocol other than "http" takes the TLS path.
        if (protocol.equals("http")) {
            urlConnection = (HttpURLConnection) url.openConnection();
        } else {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The trust manager comes from the config. Setting the default socket factory and
            // hostname verifier changes them for every later HttpsURLConnection in the process,
            // not just this one.
            sslContext.init(null, new TrustManager[] {config.getTrustManager()}, null);
            final HostnameVerifier hostnameVerifier = config.getHostnameVerifier();
            // The default verifier is only replaced when the config supplies one.
            if (hostnameVerifier != null) {
                HttpsURLConnection.setDefaultHostnameVerifier(config.getHostnameVerifier());
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            urlConnection = (HttpsURLConnection) url.openConnection();
        }

        return urlConnection;
    }

    private HttpURLConnection tryAlternativeAddressForHostOnConnectionFailure(String loginUri, URL url, IOException e) {
        HttpURLConnection connection;
        String origHost = url.getHost();
        try {
            InetAddress[] similarAddresses = InetAddress.getAllByName(origHost);
            // if there is only one address then we have already tried the only option remaining...
            int numOfAddrs = similarAddresses.length;
            // With a single address, the one option has already been tried, so the method goes
            // straight to reporting failure.
            if (numOfAddrs > 1) {
                for (InetAddress altAddr : similarAddresses) {
                    String originalHostIP = altAddr.getHostAddress();
                    // The first occurrence of the host name is replaced with the address text,
                    // which keeps the scheme, port, path and query.
                    String altUrl = loginUri.replaceFirst(origHost, originalHostIP);
                    // The first address that connects is returned; the remaining addresses are not
                    // tried.
                    connection = getConnectionToAssistServer(altUrl, false);
                    if (connection != null) {
                        return connection;
                    }
                }
            }

            // we have tried all possible addresses for Assist Server...
            Log.e(TAG, "Could not connect to Assist using any address using InetAddress.getAllByName(): "
                    + e.getMessage(), e);
            // Also reached when every resolved address failed.
            return null;
        } catch (UnknownHostException e1) {
            Log.e(TAG, "Could not resolve address: " + loginUri, e1);
        }

        return null;
    }

    /**
     * Send the given message to Assist server. Will also handle waiting for and processing the
     * response.
     *
     * @param outgoingData data to send to the Assist server.
     * @return true if the request was sent and answered with HTTP 200.
     */
    private boolean sendMessageAndWaitForResponse(String outgoingData) {
        // Success needs the body written, a response read, and status 200.
        boolean loginSuccessful = false;

        // Try to send the login request
        boolean requestSent = sendRequest(outgoingData);
        if (!requestSent) {
            Log.e(TAG, "Failed to send request to Assist server. Closing connection.");
            // Only the failed-send path disconnects here; getResponse disconnects on its own path.
            httpConnection.disconnect();
        } else {
            // Request has been sent, let's wait for the response
            boolean gotResponse = getResponse();
            if (!gotResponse) {
                Log.e(TAG, "Failed to get response from Assist server.");
            } else if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Unexpected HTTP response code from Assist server: " + httpStatusCode);
            } else {
                // Login was successful!
                loginSuccessful = true;
            }
        }

        return loginSuccessful;
    }

    private boolean sendRequest(String request) {
        Log.d(TAG, "Sending HTTP request to server with following content: " + request);

        boolean gotConnection;
        try {
            OutputStream out = httpConnection.getOutputStream();
            // The body is encoded with the platform default charset.
            out.write(request.getBytes());
            out.flush();
            gotConnection = true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to send HTTP request to Assist server.", e);
            gotConnection = false;
        }

        return gotConnection;
    }

    private boolean getResponse() {
        boolean gotConnection = true;
        InputStream in;
        try {
            // For status codes of 400 or above, getInputStream throws IOException, so the body is
            // not stored and the method returns false.
            httpStatusCode = httpConnection.getResponseCode();
            Log.d(TAG, "Got response from Assist server. Status Code: " + httpStatusCode + " Response: "
                    + httpConnection.getResponseMessage());
            in = httpConnection.getInputStream();
            // The body is read fully before the finally block disconnects.
            httpResponseBody = getResponsePayloadAsString(in);

        } catch (IOException e) {
            Log.e(TAG, "Failed unexpectedly getting response from Assist server.", e);
            gotConnection = false;
        } finally {
            //Always disconnect, the return value denotes success/fail
            httpConnection.disconnect();
        }

        return gotConnection;
    }

    private static String getResponsePayloadAsString(InputStream in) throws IOException {
        try {
            byte[] data = new byte[READ_BUF_SIZE];
            StringBuffer sb = new StringBuffer();
            int len = 0;
            // Reads 256-byte chunks until -1; the finally block closes the stream even when a read
            // throws.
            while (-1 != (len = in.read(data))) {
                sb.append(new String(data, 0, len));
            }

            return sb.toString();
        } finally {
            in.close();
        }
    }

    private static String appendTargetServerUriParam(String endpoint, String targetServer) throws UnsupportedEncodingException {
        // Want to base 64 encode it first
        String encodedTargetServer = Base64.encodeToString(targetServer.getBytes(), Base64.DEFAULT);
        String urlEncodedQueryParams = URLEncoder.encode(encodedTargetServer, "UTF-8");

        return endpoint + "?type=create&targetServer=" + urlEncodedQueryParams;
    }

    private static String appendCorrelationId(String endpoint, String correlationId) {
        // The correlation id is sent as the username parameter, without URL encoding.
        return endpoint + "&username=" + correlationId;
    }
}
