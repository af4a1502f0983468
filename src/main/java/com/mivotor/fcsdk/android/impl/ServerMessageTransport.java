/*
 * Carries JSON server messages over a WebSocket and keeps it connected. open builds the socket
 * with a user-agent header and optional cookies, and connects only while the network is marked
 * reachable. sendServerMessage queues messages until onConnect and splits text over 700 characters
 * into multipart chunks. Incoming text is parsed as an array or a single object, multipart chunks
 * are reassembled, and the rest go to the listener. Failures are handled in onDisconnect, which
 * retries on the RECONNECT_PERIODS schedule and reports retry, reestablished and failed events;
 * the UI thread, AsyncTask threads and socket callbacks share these fields.
 */
package com.mivotor.fcsdk.android.impl;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessageTransport implements WebSocketClient.Listener {
	
	private static final String TAG = "ServerMessageTransport";
	/**
	 * Starts false, so open reports failure until setNetworkReachable(true) has been called.
	 */
	private boolean reachable = false;

	private ServerMessageTransportListener listener;
	private WebSocketClient webSocket;
	/**
	 * Headers are computed here once per socket. Scheduled reconnects call connect on the same
	 * instance, so cookie or useCookies changes apply only at the next open.
	 */
	protected WebSocketClient createWebSocketInstance() {
		final URI uri = URI.create(url);
		return new WebSocketClient(uri, this, getExtraHeaders(uri));
	}
	
	private static final String COOKIE_HEADER = "Cookie";

    private InetAddress[] lookedUpAddresses;
	private boolean initialWebsocketOpened = false;	// Set to true once we have successfully opened a websocket
													// connection. This will occur at session start and will allow us
													// to differentiate between the onOpen callback for a reconnection
													// and at the actual start of the session. This will also be reset
													// when the transport is closed.
	
	private static final int CLOSE_CANNOT_CONNECT = 0;
	/**
	 * CLOSE_CONNECTION_LOST is raised locally when a send finds the socket down. Like any code
	 * other than the two named ones, it is retried directly, without the host lookup that
	 * CLOSE_CANNOT_CONNECT triggers.
	 */
	private static final int CLOSE_CONNECTION_LOST = -2;
	private static final int CLOSE_DISCONNECTED = -4;	// Used to indicate that the close was deliberate, with no need to reconnect

	/**
	 * Messages longer than 700 characters are cut into 500-character chunks; for example, a
	 * 1200-character message becomes chunks of 500, 500 and 200.
	 */
	private static final int MULTIPART_MESSAGE_CHUNK_SIZE = 500;
	private static final int MULTIPART_MESSAGE_MINIMUM_SIZE = 700;
	
	private String url;
    private String host;
	
	/**
	 * Set by close and cleared by open. While it is set, errors end quietly as deliberate
	 * disconnects, and a send to an unconnected socket is not queued.
	 */
	private boolean closing = false;
	
	private TrustManager trustManager;
	private HostnameVerifier hostnameVerifier;

	/**
	 * Reassembly buffer for incoming multipart chunks. lastMultipartId is the id of the last chunk
	 * appended, or 0 when no message is in progress.
	 */
	private final StringBuilder multipartMessageBuilder = new StringBuilder();
	private int lastMultipartId;
	
	/**
	 * The reconnection backoff scheme for re-establishing reliable transports. These are the delays in milliseconds before
	 * reconnection attempts 1, 2, 3, etc.. as applicable.
	 */
	private static final int[] RECONNECT_PERIODS = { 500, 1000, 2000, 4000, 4000, 4000, 4000 };

	private final Queue<JSONObject> queuedMessages = new ArrayDeque<JSONObject>();

	/**
	 * Keeps the create-and-connect in open and the connect in a scheduled reconnect from running
	 * at the same time.
	 */
	private final ReentrantLock connectAttemptLock = new ReentrantLock();
	
	/**
	 * Index into RECONNECT_PERIODS for the next retry. It is reset to 0 on the first open, when
	 * reachability is regained and on the first message after a reconnect.
	 */
	private int reconnectAttempt = 0;

	/**
	 * Set when a reconnect opens the socket; the next incoming text clears it and reports
	 * onTransportReestablished.
	 */
	private boolean waitingForMessageAfterReconnect = false;
	
	private boolean useCookies = false;

    private BasicNameValuePair getCookieHeaders(URI uri)
    {
        BasicNameValuePair cookieHeaderNameValuePair = null;

        // Cookies are added only when useCookies is true and a default CookieManager is installed;
        // otherwise null is returned and no Cookie header is sent.
        final CookieManager cookieManager = (CookieManager)CookieManager.getDefault();
        if (cookieManager != null && useCookies)
        {
            final CookieStore cookieStore = cookieManager.getCookieStore();
            final List<HttpCookie> listOfCookies = cookieStore.get(uri);
            if (listOfCookies != null && !listOfCookies.isEmpty())
            {
                StringBuilder cookieBuilder = new StringBuilder();
                int i = 0;
                for (HttpCookie aCookie : listOfCookies)
                {
                    if (i++ > 0)
                    {
                        cookieBuilder.append(";");
                    }

                    cookieBuilder.append(aCookie.toString());
                }

                cookieHeaderNameValuePair = new BasicNameValuePair(COOKIE_HEADER, cookieBuilder.toString());
            }
            else
            {
                Log.d(TAG, "Unable to retrieve any cookies");
            }
        }
        else
        {
            Log.d(TAG, "No default cookie handler has been defined");
        }

        return cookieHeaderNameValuePair;
    }

    private List<BasicNameValuePair> getExtraHeaders(URI uri)
    {
        List<BasicNameValuePair> aListOfBasicNameValuePairs = new ArrayList<BasicNameValuePair>();

        final BasicNameValuePair userAgentNameValuePair = new BasicNameValuePair("User-Agent", getUserAgentHeaderValue());

        aListOfBasicNameValuePairs.add(userAgentNameValuePair);

        BasicNameValuePair cookieHeaderNameValuePair = getCookieHeaders(uri);
        if (cookieHeaderNameValuePair != null)
        {
            aListOfBasicNameValuePairs.add(cookieHeaderNameValuePair);
        }

        return aListOfBasicNameValuePairs;
    }

    private String getUserAgentHeaderValue()
    {
        return new StringBuilder(Build.MANUFACTURER).append(" ")
                .append(Build.MODEL).append(" with Android ")
                .append(Build.VERSION.RELEASE).toString();
    }

	public ServerMessageTransportListener getListener() {
		return listener;
	}

	public void setListener(ServerMessageTransportListener listener) {
		this.listener = listener;
	}
	
	public void open(String url) {
		Log.d(TAG, "open");
		
		// The url is stored and closing cleared before the reachability check, so a later
		// setNetworkReachable(true) reopens with this url.
		this.url = url;
		closing = false;

		System.out.println("ServerMessageTransport.open " + url);
		
		if (reachable) {
			connectAttemptLock.lock();
			try {
				webSocket = createWebSocketInstance();
				// These are applied through static WebSocketClient setters just before connect, so
				// values given later take effect at the next open.
				WebSocketClient.setTrustManager(trustManager);
				WebSocketClient.setHostnameVerifier(hostnameVerifier);
				webSocket.connect();
			}
			finally {
				connectAttemptLock.unlock();
			}
		} else {
			Log.i(TAG, "network is not reachable");
			// With reachable false, onDisconnect finds no retry allowed in either branch and
			// reports onTransportFailed at once.
			onDisconnect(CLOSE_CANNOT_CONNECT, "Network unreachable");	
		}
	}

	public void setNetworkReachable(boolean status) {
		if (reachable != status) {
			Log.i(TAG, "Reachability changed to " + status);
			reachable = status;
			// Regaining reachability restarts the backoff from its first delay and builds a new
			// socket. Losing it disconnects and drops the socket.
			if (reachable && url != null) {
				reconnectAttempt  = 0;
				this.open(url);
			} else if (!reachable && webSocket != null) {
				webSocket.disconnect();
				webSocket = null;
			}
		}
	}
	
	public void setUseCookies(boolean useCookies)
    {
        if (this.useCookies != useCookies) {

            this.useCookies = useCookies;

            Log.i(TAG, "Use cookies changed to " + this.useCookies);
        }
    }

	/**
	 * Returns true only if the text was handed to a connected socket. With no socket the message
	 * is only logged and dropped; while the socket is opening it is queued and sent on open.
	 */
	public boolean sendServerMessage(JSONObject serverMessage) {
		Log.d(TAG, "sendServerMessage");
		Log.d(TAG, "Send: " + serverMessage.toString());

		boolean result = false;
		
		synchronized (queuedMessages) {
		// close() may clear the field from another thread meanwhile.
		final WebSocketClient client = webSocket;
		if (client != null) {
			if (client.isConnected()) {
				String serverMessageString = serverMessage.toString();
				// Length is counted in characters of the JSON text, so 700 characters go as one
				// frame and 701 become a 500-character chunk and a 201-character chunk.
				if (serverMessageString.length() > MULTIPART_MESSAGE_MINIMUM_SIZE) {
					// Each chunk is wrapped and sent as it is, without being split again.
					sendMultipartServerMessage(client, serverMessageString);
				}
				else {
					Log.d(TAG, "sendTextMessage");
					client.send(serverMessageString);
				}
				result = true;
			}
			else if (reachable && !closing) {
				queuedMessages.add(serverMessage);
			}
			else {
				// A disconnected socket that cannot queue is treated as a lost connection, and the
				// message itself is not kept. onDisconnect then retries on the default path or
				// reports failure.
				onDisconnect(CLOSE_CONNECTION_LOST, "Connection lost, reason unknown");
			}	
		}
		else {
			if (!reachable) {
				Log.d(TAG, "Cannot send message as network reachability set to false: "+serverMessage.toString());
			} else {
				Log.d(TAG, "Cannot send message as network connection timed out: "+serverMessage.toString());
			}
		}
		}

		return result;
	}

	public void close() {

		// closing stays set until the next open, so after close every error is treated as a deliberate
		// disconnect. The null url also stops pending lookups from rescheduling.
		initialWebsocketOpened = false;
		closing = true;
		
		if (webSocket != null) {
			webSocket.disconnect();
		}
		url = null;
		webSocket = null;
		synchronized (queuedMessages) {
			queuedMessages.clear();
		}
	}

	private void sendMultipartServerMessage(WebSocketClient client, String serverMessageString) {
		
		Log.d(TAG, "sendMultipartServerMessage");
		
		List<String> chunks = new ArrayList<String>();
		
		// Cuts 500-character slices while more than 500 characters remain; the remainder, 1 to 500
		// characters, becomes the last chunk.
		while(serverMessageString.length() > MULTIPART_MESSAGE_CHUNK_SIZE) {
			chunks.add(serverMessageString.substring(0, MULTIPART_MESSAGE_CHUNK_SIZE));
			serverMessageString = serverMessageString.substring(MULTIPART_MESSAGE_CHUNK_SIZE, serverMessageString.length());
		}
		chunks.add(serverMessageString);
	
		int transactionId = 1;
		int totalChunkCount = chunks.size();
		
		for (String chunk : chunks) {
			JSONObject multipartMessage = ServerMessageBuilder.createMultipartMessage(transactionId, totalChunkCount, chunk);
			client.send(multipartMessage.toString());
			transactionId++;
		}
	}
	
	@Override
	public void onConnect() {
		Log.d(TAG, "web socket open "+initialWebsocketOpened);

		synchronized (queuedMessages) {
		// The first connect of a session resets the backoff and reports onTransportOpened. Later
		// connects are reconnects, which wait for an incoming message before reporting.
		if (!initialWebsocketOpened) {
			reconnectAttempt = 0;
			initialWebsocketOpened = true;
			if (listener != null) {
				listener.onTransportOpened();
			}
		}
		else {
			waitingForMessageAfterReconnect  = true;
		}
		// Messages sent while the socket was opening go out now, after INITIALISE, in order.
		while (!queuedMessages.isEmpty() && webSocket != null && webSocket.isConnected()) {
			sendServerMessage(queuedMessages.poll());
		}
		}
	}

	@Override
	public void onMessage(String message) {
        Log.d(TAG, "Received: "+message);
        // getMessages returns null for text that is neither a JSON array nor an object. Nothing is
        // dispatched then, though the reconnect flag below is still handled.
        final JSONArray messages = getMessages(message);

		if (waitingForMessageAfterReconnect) {
			reconnectAttempt = 0;
			waitingForMessageAfterReconnect = false;
			if (listener != null) {
				listener.onTransportReestablished();
			}
		}

		if (messages != null) {
			for (int i = 0; i < messages.length(); i++) {
				try {
					final JSONObject aMessage = messages.getJSONObject(i);
					// An element that is not an object, or has no string type, throws
					// JSONException and is skipped while the remaining elements go on.
					if (aMessage.getString(ServerMessageBuilder.MESSAGE_FIELD_TYPE).equals(ServerMessageBuilder.MESSAGE_TYPE_MULTIPART)) {
                        onMultipartMessage(aMessage);
					}
					else if (listener != null) {
						listener.onServerMessage(aMessage);
					}
				} catch (JSONException e) {
					// just skip malformed message
				}
			}
		}
	}

    private JSONArray getMessages(String message) {
        JSONArray response;
        try {
            response = new JSONArray(message);
        } catch (JSONException e) {
            response = new JSONArray();
            try {
                JSONObject msg = new JSONObject(message);
                response.put(msg);
            } catch (JSONException e1) {
                response = null;
            }
        }
        return response;
    }

    private void onMultipartMessage(JSONObject serverMessage) throws JSONException {
        final int multipartId = serverMessage.getInt(ServerMessageBuilder.MESSAGE_FIELD_MUTIPART_ID);
        final int finalMultipartId = serverMessage.getInt(ServerMessageBuilder.MESSAGE_FIELD_FINAL_MUTIPART_ID);
        final String messageContent = serverMessage.getString(ServerMessageBuilder.MESSAGE_FIELD_MULTIPART_CONTENT);

        // Chunk 1 always restarts the buffer, dropping any unfinished message. Later chunks count
        // only if their id follows the last one, so after part 1 of 3, a part 3 is ignored and the
        // buffer waits for a new chunk 1. A complete message goes back through onMessage to be
        // parsed and dispatched.
        if (multipartId == 1) {
            multipartMessageBuilder.setLength(0);
            multipartMessageBuilder.append(messageContent);
            lastMultipartId = multipartId;
            if (multipartId == finalMultipartId) {
                lastMultipartId = 0;
                onMessage(multipartMessageBuilder.toString());
            }
        }
        else if (multipartId == (lastMultipartId + 1)) {
            if (multipartId == finalMultipartId) {
                multipartMessageBuilder.append(messageContent);
                lastMultipartId = 0;
                onMessage(multipartMessageBuilder.toString());
            }
			else {
                multipartMessageBuilder.append(messageContent);
                lastMultipartId = multipartId;
            }
        }
    }
    
	@Override
	public void onMessage(byte[] data) {
	}

	@Override
	public void onDisconnect(int code, final String reason) {
		Log.d(TAG, "onDisconnect: "+code+ " - "+reason);
		// CLOSE_CANNOT_CONNECT looks the host up before retrying. When no retry is allowed, its
		// case falls through to default, which checks the same condition and so also ends in the
		// failure report below.
		switch (code) {
		case CLOSE_DISCONNECTED:
			// Deliberate disconnection by user - just stay disconnected
			Log.i(TAG, "Disconnected by user: "+reason);
			return;
		case CLOSE_CANNOT_CONNECT:
			if (reachable && reconnectAttempt < RECONNECT_PERIODS.length) {
				// If the host is multi-homed, try each of its addresses
				// in round-robin fashion.
				new AsyncTask<String, String, Boolean>() {
					@Override
					protected Boolean doInBackground(String... uris) {
                        // Runs off the main thread. The host's addresses are looked up once, while
                        // lookedUpAddresses is null, and kept for this instance; a failed lookup
                        // reports onTransportFailed right away.
                        boolean serverHasBeenFound = true;
						try {
							synchronized (ServerMessageTransport.this) {
								if (lookedUpAddresses == null && url != null) {
									URI currentUri = new URI(url);
                                    host = currentUri.getHost();
                                    lookedUpAddresses = InetAddress.getAllByName(host);
                                }
                            }
                        } catch (UnknownHostException e) {
                            Log.e(TAG, "Could not look up host " + host);
                            serverHasBeenFound = false;
							if (listener != null) {
								listener.onTransportFailed();
							}
                        } catch (URISyntaxException e) {
                            Log.e(TAG, "Could not parse hostname from URI " + url);
                            serverHasBeenFound = false;
							if (listener != null) {
								listener.onTransportFailed();
							}
                        }
						return serverHasBeenFound;
					}
					@Override
					protected void onPostExecute(Boolean result) {
						// Runs on the main thread and re-checks url and the attempt count, since
						// close or another failure may have changed them during the lookup.
						if (result 
								&& url != null
								&& reconnectAttempt < RECONNECT_PERIODS.length) {
							// Picks addresses round-robin: with two addresses, attempt 0 uses the
							// first, attempt 1 the second and attempt 2 the first again. The
							// post-increment advances the backoff for the next failure.
							int addressIndex = reconnectAttempt % lookedUpAddresses.length;
                            String address = lookedUpAddresses[addressIndex].getHostAddress();
							scheduleReconnection(reconnectAttempt++, url.replaceFirst(host, address));
						}
                    }
				}.execute("");
				return;
			}
		default:
			if (reachable && reconnectAttempt < RECONNECT_PERIODS.length) {
				scheduleReconnection(reconnectAttempt++, url);
				return;
			}
		}
		// If we're here then connecting has failed so don't try and reconnect
		if (listener != null) {
			webSocket = null;
			listener.onTransportFailed();
		}
	}

	/**
	 * Get the delay before the given reconnection attempt.
	 * @param attemptNo the reconnection attempt (0 for first retry, 1 for second etc..)
	 * @return the reconnection period before the attempt or -1 if the attempt number is greater than the backoff scheme max
	 */
	private int getReconnectPeriod(int attemptNo) {
		// For example, attempt 2 waits 2000 ms and attempt 7 gets -1; the seven entries add up to
		// 19500 ms of waiting.
		return attemptNo >= RECONNECT_PERIODS.length ? -1 : RECONNECT_PERIODS[attemptNo];
	}
	
	/**
	 * Schedule a reconnection attempt.
	 * @param attemptNo the reconnection attempt number
	 * @param url unused; the existing web socket is reconnected
	 */
	private void scheduleReconnection(int attemptNo, final String url) 
	{
		final int periodToWait = getReconnectPeriod(attemptNo);
		if (periodToWait == -1) {
			Log.i(TAG, "Connection failed, not performing reconnection attempt "+attemptNo);
		} 
		else 
		{
			Log.d(TAG, "Connection failed, performing reconnection attempt "+attemptNo+" after "+periodToWait+"ms");

			if (listener != null) {
				// The listener hears of each retry, with its attempt number and delay, before the
				// wait begins.
				listener.onTransportRetry(attemptNo, periodToWait);
			}
			
			// The delay runs on the main looper, and the connect itself runs on an AsyncTask
			// background thread.
			Handler uiThreadHandler = new Handler(Looper.getMainLooper());

			uiThreadHandler.postDelayed(new Runnable() {
				public void run() {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// If reachability was lost in the meantime, nothing happens. If the
							// network stayed reachable but close cleared the socket, failure is
							// reported instead of connecting.
							if (reachable) {
								connectAttemptLock.lock();
								try {
									final WebSocketClient client = webSocket;
									if (client != null) {
										client.connect();
									} else if (listener != null) {
										listener.onTransportFailed();
									}
								}
								finally {
									connectAttemptLock.unlock();
								}
							}
							return null;
						}
					}.execute();
				}
			}, periodToWait);
		}
	}

	@Override
	public void onError(Exception error) {
		// Until close runs, socket errors count as failed connection attempts and enter the
		// lookup-and-retry path.
		if (!closing) {
			Log.e(TAG, "onError "+error, error);
			Log.w(TAG, "Exception when attempting to connect");
			onDisconnect(CLOSE_CANNOT_CONNECT, "Exception when attemping to connect");
		} else {
			onDisconnect(CLOSE_DISCONNECTED, error.getMessage());
		}
	}

	public void setTrustManager(TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier = hostnameVerifier;
	}
	
}
