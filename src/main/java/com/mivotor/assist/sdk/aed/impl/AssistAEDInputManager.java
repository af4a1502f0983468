/*
 * Keeps a registry of form inputs on the current screen and mirrors them to agents over a private
 * subtopic of type "input". Native inputs are non-password EditText, RadioButton, CheckBox and
 * Spinner views found under the activity's content view; web inputs are reported asynchronously by
 * a wrapper around each WebView through WebViewInputElmentsListenerImpl. A full rescan runs when
 * an agent joins the topic or it reconnects, while each message delivered to the service messenger
 * refreshes web views and diffs native inputs against cached descriptors. Outgoing messages are a
 * two-byte type prefix followed by JSON, and incoming "populated" messages apply remote values to
 * elements by their index. The id counter, screen id, element maps and descriptor cache are shared
 * by all of these paths.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDPrivateTopicListener;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistInternalListener;
import com.mivotor.assist.sdk.core.AssistServiceController;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.input.InputElement;
import com.mivotor.assist.sdk.input.OnElementChangedListener;
import com.mivotor.assist.sdk.input.WebInputElement;
import com.mivotor.assist.sdk.input.impl.InputElementCreator;
import com.mivotor.assist.sdk.input.impl.WebViewInputElement;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.PermissionChecker;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;
import com.mivotor.assist.sdk.web.WebViewInputElementsListener;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;
import com.mivotor.assist.sdk.web.impl.InputtableWebViewWrapperImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives core lifecycle callbacks, input topic events, and value-change callbacks from every
 * element it registers.
 */
public class AssistAEDInputManager implements AssistInternalListener, AEDPrivateTopicListener, OnElementChangedListener {

    private static final String TAG = AssistAEDInputManager.class.getName();
    /**
     * Each type becomes a two-byte prefix at the start of a message; onMessageReceived compares
     * the first two bytes of incoming data only against the populated type.
     */
    private static final byte[] INPUT_ELEMENTS_ON_PAGE_MESSAGE_TYPE = UnsignedShort.asBytes(6001);
    private static final byte[] INPUT_ELEMENTS_POPULATED_MESSAGE_TYPE = UnsignedShort.asBytes(6002);
    private static final byte[] INPUT_ELEMENT_CLICKED_MESSAGE_TYPE = UnsignedShort.asBytes(6004);
    /**
     * Resolved to a resource id through ResourceHelper and used as the View tag key holding an
     * element's integer id, so later passes can recognise views that were already registered.
     */
    public static final String INPUT_ELEMENT_ID_TAG_KEY = "input_element_id_tag";

    /**
     * Native element ids start at 10000 and only grow; clearing the scan cache does not reset this
     * counter, so a rescan gives every native view a new id.
     */
    private AtomicInteger nextInputElementId = new AtomicInteger(10000);
    /**
     * Screen id placed in every payload; it rises only when a web view reports elements while the
     * topic is joined, and incoming updates carrying a different screen id are dropped.
     */
    private AtomicInteger androidScreenId = new AtomicInteger(0);
    /**
     * Skip-list maps keep ids in ascending order, which is the order used both for payload
     * descriptors and for finding the "next" element in clickNextInputElement.
     */
    private Map<Integer, InputElement> webInputElements = new ConcurrentSkipListMap<>();
    private Map<Integer, InputElement> nativeInputElements = new ConcurrentSkipListMap<>();
    /**
     * Baseline descriptor per element id, used by checkForInputElementChanges to detect edits;
     * clearLocalInputElementScanCache does not clear it.
     */
    private Map<Integer, JSONObject> inputElementDescriptors = new ConcurrentHashMap<>();
    /**
     * Presence of a WebView here means it has already been wrapped and given a listener, so
     * scanWebViewInputElements does not wrap it again.
     */
    private Map<WebView, InputtableWebViewWrapper> webViews = new ConcurrentHashMap<>();
    /**
     * Remembers which web elements came from which WebView, so a new report from one WebView
     * replaces only that view's elements in webInputElements.
     */
    private final Map<WebView, List<InputElement>> webViewInputElementMap = new ConcurrentHashMap<>();

    private WebViewInputElementsListenerManager webViewListenerManager;
    private final AssistAEDScreenManager screenManager;
    private AssistCore core;
    /**
     * Handed to the service so that its messages reach InputElementScanHandler; it is created on
     * the UI thread, so it can be null until that runnable has run.
     */
    private Messenger inputMessenger;
    private PermissionChecker permissionChecker;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private final AssistConfig config;

    private AEDTopic rootTopic;
    private AEDPrivateTopic inputTopic;

    private AssistServiceController assistService;

    /**
     * When called on the UI thread, runOnUiThread creates the messenger at once; otherwise
     * creation is queued on the main thread, and attachToService also posts there.
     */
    public AssistAEDInputManager(AEDTopic rootTopic, AssistAEDScreenManager screenManager, WebViewInputElementsListenerManager webViewListenerManager, AssistCore core, PermissionChecker permissionChecker, AssistConfig config) {
        this.rootTopic = rootTopic;
        this.core = core;
        this.webViewListenerManager = webViewListenerManager;
        this.screenManager = screenManager;
        this.permissionChecker = permissionChecker;
        this.config = config;
        core.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputMessenger = new Messenger(new InputElementScanHandler());
            }
        });
    }

    /**
     * Must be called once after construction: it registers for core lifecycle callbacks before
     * opening the input topic.
     */
    public void initialise() {
        Log.i(TAG, "initialising " + TAG);
        core.addInternalListener(this);
        openInputTopic();
    }

    /**
     * The subtopic is opened asynchronously; only in the callback are inputTopic and its listener
     * set, and every agent currently allowed in cobrowse is granted ALLOWED. Until then inputTopic
     * keeps its previous value or null.
     */
    public void openInputTopic() {
        Log.v(TAG, "openInputTopic");
        rootTopic.openPrivateSubtopic(Collections.singletonMap("type", "input"), new OnAEDTopicOpenedListener<AEDPrivateTopic>() {
            @Override
            public void onTopicOpened(AEDPrivateTopic subtopic) {
                AssistAEDInputManager.this.inputTopic = subtopic;
                AssistAEDInputManager.this.inputTopic.setListener(AssistAEDInputManager.this);

                List<Agent> allowedAgents = screenManager.getAgentsAllowedInCobrowse();
                for (Agent agent : allowedAgents) {
                    subtopic.updatePermissionForParticipant(AEDTopicPermission.ALLOWED, AgentUtil.getAgentImpl(agent).getParticipant());
                }
                Log.d(TAG, "onTopicOpened: inputTopic");
            }
        }, Collections.EMPTY_MAP);
    }

    /**
     * Leaves the topic, stops scan messages from the service, and drops cached elements;
     * onApplicationReturned re-adds only the messenger and does not reopen the topic.
     */
    @Override
    public void onApplicationLeft() {
        leaveInputTopic();

        if (assistService != null) {
            assistService.removeMessenger(inputMessenger);
        }

        clearLocalInputElementScanCache();
    }

    /**
     * Does nothing when the topic has not been opened yet.
     */
    public void updateInputTopicPermissionForParticipant(AEDTopicPermission permission, AEDParticipant participant) {
        if (inputTopic != null) {
            inputTopic.updatePermissionForParticipant(permission, participant);
        }
    }

    /**
     * Runs whenever any one page unloads, and resets every wrapped WebView, not only the one that
     * unloaded.
     */
    private void resetWebViewJavascriptInjected() {
        for (InputtableWebViewWrapper webViewWrapper : webViews.values()) {
            webViewWrapper.resetJavascriptInjected();
        }

    }


    @Override
    public void onApplicationReturned() {
        if (assistService != null) {
            assistService.addMessenger(inputMessenger);
        }
    }

    /**
     * Leaving is skipped unless the topic is joined, so repeated calls are harmless; no completion
     * listener is passed.
     */
    public void leaveInputTopic() {
        if (inputTopic != null && inputTopic.isJoined()) {
            Log.v(TAG, "leaveInputTopic");
            inputTopic.leave(null);
        }
    }

    /**
     * Order matters: leave the topic bound to the old screen, drop elements whose views belong to
     * the old activity, then open a fresh topic for the new one.
     */
    @Override
    public void onActivityChanged(Activity newActivity) {
        Log.v(TAG, "onActivityChanged");
        leaveInputTopic();
        clearLocalInputElementScanCache();
        openInputTopic();
    }

    /**
     * The messenger is added on the main thread, behind any pending creation of inputMessenger
     * that the constructor queued there.
     */
    public void attachToService(AssistServiceController service){
        this.assistService = service;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                assistService.addMessenger(inputMessenger);
            }
        });
    }

    /**
     * Clears elements, WebView wrappers and their listeners, and the radio map; the descriptor
     * cache, id counter and screen id survive.
     */
    public void clearLocalInputElementScanCache() {
        webInputElements.clear();
        nativeInputElements.clear();
        webViewListenerManager.clearWebViewListeners();
        webViews.clear();
        webViewInputElementMap.clear();
        InputElementCreator.clearRadioMap();
    }

    /**
     * Collects the interactive views permitted for allowed agents, registers native inputs with
     * fresh ids and tags, and wraps WebViews, whose elements arrive later through the listener.
     * The on-page message is sent only when at least one element is known.
     */
    private void scanForInputElements() {
        Log.d(TAG, "scanForInputElements - ENTRY");
        List<View> views = new ArrayList<>();
        ViewGroup rootView = (ViewGroup) ScreenHelper.getContentView(core.getCurrentActivity());
        permissionChecker.getInteractiveViews(rootView, views, screenManager.getAgentsAllowedInCobrowse());

        // Walks the list from last to first, so ids follow reverse list order: with two input
        // views [A, B], B gets id n and A gets n+1.
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i);

            if (isInputView(view)) {
                int id = nextInputElementId.getAndIncrement();
                InputElement inputView = InputElementCreator.createFromView(id, view);
                if (inputView != null) {
                    // Tagging the view with its id lets checkForInputElementValueChanges match it
                    // to the existing element instead of creating a new one.
                    view.setTag(ResourceHelper.getStringId(core.getApplicationContext(), INPUT_ELEMENT_ID_TAG_KEY), Integer.valueOf(id));
                    nativeInputElements.put(id, inputView);
                    Log.v(TAG, "InputView scanned is: " + inputView.getClass().getSimpleName());
                    inputView.setOnElementChangedListener(this);
                }
            } else if (view instanceof WebView) {
                scanWebViewInputElements((WebView) view);
            }
        }

        if (webInputElements.size() > 0 || nativeInputElements.size() > 0) {
            sendInputElementsMessage(generateInputElementsPayload());
        }
    }

    /**
     * Registers a WebView once: it creates the wrapper, stores it, and attaches a listener bound
     * to this view. Support registration and refresh are posted to the main thread, because
     * WebView methods must be called there.
     */
    private void scanWebViewInputElements(final WebView webView) {
        Log.v(TAG, "scanWebViewInputElements");

        final InputtableWebViewWrapper inputWebView = webViews.get(webView);
        if (inputWebView != null) {
            Log.v(TAG, "WebView exsits so not re adding it");
        } else {
            final InputtableWebViewWrapperImpl webViewWrapper = new InputtableWebViewWrapperImpl(webView, webViewListenerManager, core.getCurrentActivity());
            webViews.put(webView, webViewWrapper);
            webViewWrapper.addInputElementListener(new WebViewInputElmentsListenerImpl(webView, webViewWrapper));
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    webViewListenerManager.addSupportedWebView(webView);
                    webViewWrapper.refresh();
                }
            });
        }
    }

    /**
     * Builds {"screenId": n, "descriptors": [...]} with web elements first and then native ones,
     * each in ascending id order. It records each descriptor as the new baseline for change
     * detection and skips native elements whose descriptor is null. On JSONException it returns
     * whatever was filled in so far.
     */
    private JSONObject generateInputElementsPayload() {
        JSONObject jsonPayload = new JSONObject();
        try {
            JSONArray descriptors = new JSONArray();
            for (InputElement inputElement : webInputElements.values()) {
                JSONObject descriptor = inputElement.getDescriptor();
                inputElementDescriptors.put(inputElement.getId(), descriptor);
                descriptors.put(inputElement.getDescriptor());
            }
            for (InputElement nativeElement : nativeInputElements.values()) {
                JSONObject descriptor = nativeElement.getDescriptor();
                if(descriptor != null) {
                    inputElementDescriptors.put(nativeElement.getId(), descriptor);
                    descriptors.put(nativeElement.getDescriptor());
                }
            }


            jsonPayload.put("screenId", androidScreenId.get());
            jsonPayload.put("descriptors", descriptors);
            Log.d(TAG, "InputElements =" + jsonPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonPayload;
    }

    /**
     * Synchronized with the other scan methods so that wrapper refreshes do not interleave with a
     * native diff on another thread.
     */
    private synchronized void refreshWebViewInputElements() {
        for (InputtableWebViewWrapper webViewWrapper : webViews.values()) {
            webViewWrapper.refresh();
        }
    }

    /**
     * Rebuilds the native map from the current views, keeping existing elements for tagged views
     * and creating new ones for the rest. If the set changed, it replaces the map and sends an
     * on-page message. Then it checks all elements for edited values.
     */
    private synchronized void checkForInputElementValueChanges() {
        Map<Integer, InputElement> newNativeInputs = new ConcurrentSkipListMap<>();
        List<View> views = new ArrayList<>();
        ViewGroup rootView = (ViewGroup) ScreenHelper.getContentView(core.getCurrentActivity());
        permissionChecker.getInteractiveViews(rootView, views, screenManager.getAgentsAllowedInCobrowse());

        int inputTag = ResourceHelper.getStringId(core.getApplicationContext(), INPUT_ELEMENT_ID_TAG_KEY);
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i);
            if (isInputView(view)) {
                handleFoundNativeInput(newNativeInputs, inputTag, view);
            }
        }
        if (nativeInputElementsHaveChanged(newNativeInputs)) {
            nativeInputElements = newNativeInputs;
            sendInputElementsMessage(generateInputElementsPayload());
        }

        checkForInputElementChanges(webInputElements.values());
        checkForInputElementChanges(nativeInputElements.values());
    }

    /**
     * True when the sizes differ or a key in the new map is missing from the current one. Example:
     * current {10000, 10001}, new {10000, 10002}: the sizes are equal, but 10002 is absent, so the
     * result is true.
     */
    private boolean nativeInputElementsHaveChanged(Map<Integer, InputElement> newNativeInputs) {
        return haveAnyNativeElementsBeenRemoved(newNativeInputs) || nativeInputElements.size() != newNativeInputs.size();
    }

    private boolean haveAnyNativeElementsBeenRemoved(Map<Integer, InputElement> newNativeInputs) {
        boolean inputElementRemoved = false;
        for (Map.Entry<Integer, InputElement> nativeInput : newNativeInputs.entrySet()) {
            if (!nativeInputElements.containsKey(nativeInput.getKey())) {
                Log.d(TAG, "InputElement removed");
                inputElementRemoved = true;
            }
        }
        return inputElementRemoved;
    }

    /**
     * A view with no tag is new. A tagged view whose id is no longer in the map, for example after
     * a cache clear, is also treated as new and gets a fresh id and tag.
     */
    private void handleFoundNativeInput(Map<Integer, InputElement> newNativeInputs, int inputTag, View view) {
        Integer id = (Integer) view.getTag(inputTag);
        if (id == null) {
            tagAndAddNewNativeInputToMap(newNativeInputs, view);
        } else {
            InputElement inputElement = nativeInputElements.get(id);
            if (inputElement != null) {
                newNativeInputs.put(id, inputElement);
            } else {
                tagAndAddNewNativeInputToMap(newNativeInputs, view);
            }
        }
    }

    /**
     * Views that InputElementCreator cannot convert are left untagged and unregistered, so they
     * are retried on every pass.
     */
    private void tagAndAddNewNativeInputToMap(Map<Integer, InputElement> newNativeInputs, View view) {
        int newInputId = nextInputElementId.getAndIncrement();
        InputElement inputView = InputElementCreator.createFromView(newInputId, view);
        if (inputView != null) {
            view.setTag(ResourceHelper.getStringId(core.getApplicationContext(), INPUT_ELEMENT_ID_TAG_KEY), Integer.valueOf(newInputId));
            inputView.setOnElementChangedListener(this);
            newNativeInputs.put(newInputId, inputView);
        }
    }

    /**
     * Sends at most one populated message per call, triggered by the first element whose non-null
     * descriptor differs from its cached one or has none. The full payload it sends also refreshes
     * the cache for every element.
     */
    private void checkForInputElementChanges(Collection<InputElement> inputElements) {
        for (InputElement element : inputElements) {
            JSONObject originalDescriptor = inputElementDescriptors.get(element.getId());
            JSONObject newDescriptor = element.getDescriptor();
            // Descriptors are compared by their serialized strings, so any difference in JSON
            // text, including key order, counts as a change.
            if (newDescriptor != null && (originalDescriptor == null || !originalDescriptor.toString().equals(newDescriptor.toString()))) {
                sendInputElementsPopuplatedMessage(generateInputElementsPayload());
                break;
            }
        }
    }

    /**
     * Password fields are never treated as inputs, so their values are never registered or sent.
     */
    private boolean isInputView(View view) {
        boolean isInput = false;
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            boolean isPassword = isPasswordEditText(editText);
            isInput = !isPassword;
        } else if (view instanceof RadioButton || view instanceof CheckBox || view instanceof Spinner) {
            isInput = true;
        }

        return isInput;
    }

    /**
     * Splits the input type into its class and variation bits. Example: TYPE_CLASS_TEXT |
     * TYPE_TEXT_VARIATION_PASSWORD gives class TEXT and variation PASSWORD, so the result is true;
     * a number field without the password variation gives false.
     */
    private boolean isPasswordEditText(EditText editText) {
        int inputType = editText.getInputType();
        int typeClass = inputType & InputType.TYPE_MASK_CLASS;
        int typeOptions = inputType & InputType.TYPE_MASK_VARIATION;

        if (typeClass == InputType.TYPE_CLASS_TEXT) {
            switch (typeOptions) {
                case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                    return true;
            }
        } else if (typeClass == InputType.TYPE_CLASS_NUMBER) {
            switch (typeOptions) {
                case InputType.TYPE_NUMBER_VARIATION_PASSWORD:
                    return true;
            }
        }

        return false;
    }

    /**
     * The message is the two type bytes followed by the JSON bytes in the platform default
     * charset. It is dropped unless the topic reports more than one participant, including when
     * the topic is null.
     */
    private void sendMessageWithPayload(byte[] messageType, JSONObject messagePayload) {
        byte[] prefix = new byte[]{messageType[0], messageType[1]};
        byte[] payloadAsBytes = messagePayload.toString().getBytes();

        byte[] message = new byte[prefix.length + payloadAsBytes.length];
        System.arraycopy(prefix, 0, message, 0, prefix.length);
        System.arraycopy(payloadAsBytes, 0, message, prefix.length, payloadAsBytes.length);

        int particpants = 0;
        if(inputTopic != null && inputTopic.getParticipants()!=null){
            particpants = inputTopic.getParticipants().size();
        }

        Log.d(TAG, "sendMessageWithPayload: particpants in inputTopic " +particpants);
        if(particpants>1){
            Log.d(TAG, "sendMessageWithPayload: ");
            sendMessage(message);
        }
    }

    private void sendMessage(final byte[] message){
        inputTopic.sendMessage(message);
    }

    private void sendInputElementsMessage(final JSONObject elementsPayload) {
        Log.d(TAG, "sendInputElementsMessage: ");
        sendMessageWithPayload(INPUT_ELEMENTS_ON_PAGE_MESSAGE_TYPE, elementsPayload);
    }

    private void sendInputElementsPopuplatedMessage(final JSONObject elementsPayload) {
        sendMessageWithPayload(INPUT_ELEMENTS_POPULATED_MESSAGE_TYPE, elementsPayload);
    }

    /**
     * Unlike the payload messages, this is sent without the participant check and needs inputTopic
     * to be non-null.
     */
    public void sendInputElementClickedMessage(InputElement inputElement, final int clickedById) {
        Log.d(TAG, "sendInputElementClickedMessage " + inputElement);
        // Prefix: message type, then x and y of the element as unsigned shorts
        byte[] prefix = new byte[6];
        prefix[0] = INPUT_ELEMENT_CLICKED_MESSAGE_TYPE[0];
        prefix[1] = INPUT_ELEMENT_CLICKED_MESSAGE_TYPE[1];

        Point location = inputElement.getLocationOnScreen();
        // The y value is made relative to the area below the status bar and shifted by the
        // keyboard pan offset. Example: y = 500, status bar 60, offset 0 gives 440.
        int offsetY = location.y - ScreenHelper.getStatusBarHeight(core.getCurrentActivity()) + core.getKeyboardAdjustPanYOffset();

        byte[] x = UnsignedShort.asBytes(location.x);
        byte[] y = UnsignedShort.asBytes(offsetY);

        prefix[2] = x[0];
        prefix[3] = x[1];
        prefix[4] = y[0];
        prefix[5] = y[1];

        try {
            JSONObject viewDescriptor = getViewClickedDescriptor(inputElement, clickedById);
            Log.d(TAG, "Clicked InputElement " + viewDescriptor);
            byte[] descriptorAsBytes = viewDescriptor.toString().getBytes();

            byte[] payload = new byte[prefix.length + descriptorAsBytes.length];
            System.arraycopy(prefix, 0, payload, 0, prefix.length);
            System.arraycopy(descriptorAsBytes, 0, payload, prefix.length, descriptorAsBytes.length);
            inputTopic.sendMessage(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Web elements send their own descriptor, which for web clicks already carries screenId;
     * native elements are wrapped with screenId, the clicked descriptor, and the id of whoever
     * clicked.
     */
    private JSONObject getViewClickedDescriptor(InputElement element, int clickedById) throws JSONException {
        JSONObject descriptor;
        if (element instanceof WebInputElement) {
            descriptor = element.getDescriptor();
        } else {
            descriptor = new JSONObject();
            descriptor.put("screenId", androidScreenId.get());
            descriptor.put("clicked", element.getDescriptor());
            descriptor.put("by", clickedById);
        }
        return descriptor;
    }

    /**
     * Looks in the web map before the native map, so when both hold an id, the web element wins.
     */
    public InputElement getInputElement(Integer id) {
        InputElement inputView = webInputElements.get(id);
        if (inputView == null) {
            inputView = nativeInputElements.get(id);
        }
        return inputView;
    }

    /**
     * Only populated-type messages are handled. The bytes after the prefix are parsed as JSON, a
     * screen id mismatch drops the whole message, and each descriptor's "index" selects the
     * element that receives the remote value.
     */
    @Override
    public void onMessageReceived(byte[] message, AEDParticipant participant, AEDTopic topic) {
        if (message[0] == INPUT_ELEMENTS_POPULATED_MESSAGE_TYPE[0] && message[1] == INPUT_ELEMENTS_POPULATED_MESSAGE_TYPE[1]) {

            byte[] payload = Arrays.copyOfRange(message, 2, message.length);
            try {
                JSONObject payloadJSON = new JSONObject(new String(payload));
                int screenId = payloadJSON.getInt("screenId");
                if (screenId != androidScreenId.get()) {
                    Log.w(TAG, "Received input element update with invalid screen id");
                } else {
                    JSONArray updatedElements = payloadJSON.getJSONArray("descriptors");

                    for (int i = 0; i < updatedElements.length(); i++) {
                        JSONObject element = updatedElements.getJSONObject(i);
                        int index = element.getInt("index");
                        InputElement view = getInputElement(index);
                        if (view != null) {
                            view.valueChangedRemotely(element, payloadJSON);

                            // clickNext is honoured only when exactly one element was updated; the
                            // click for the following element is sent on behalf of the sender's
                            // participant id.
                            if (updatedElements.length() == 1 && element.has("clickNext") && element.getBoolean("clickNext")) {
                                sendClickEventForNextElement(view, participant.getId());
                            }
                        } else {
                            Log.w(TAG, "Received input element update with id that is not recognised");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Web elements are tried first, and native ones only if no web click was sent. A native
     * current element is never found among web elements, so its search always falls through to the
     * native map.
     */
    private void sendClickEventForNextElement(InputElement currentElement, int clickedById) {
        Collection<InputElement> elements = webInputElements.values();
        boolean nextElementIsWebViewElement = clickNextInputElement(currentElement, elements, clickedById);

        if (!nextElementIsWebViewElement) {
            elements = nativeInputElements.values();
            clickNextInputElement(currentElement, elements, clickedById);
        }


    }

    /**
     * Walks the elements in ascending id order and clicks the first clickable one after the
     * current element. Example: 10000 (current), 10001 not clickable, 10002 clickable: the click
     * goes to 10002. If the current element is last or absent, nothing is sent and the result is
     * false.
     */
    private boolean clickNextInputElement(InputElement currentElement, Collection<InputElement> elements, int clickedById) {
        boolean sent = false;
        boolean foundCurrentElement = false;
        for (InputElement element : elements) {
            if (element == currentElement) {
                foundCurrentElement = true;
            } else if (foundCurrentElement && element.isClickable()) {
                sendInputElementClickedMessage(element, clickedById);
                sent = true;
                break;
            }
        }

        return sent;
    }

    @Override
    public void onPrivateSubtopicOpened(AEDTopic topic) {

    }

    /**
     * Only an agent joining the input topic itself triggers a full rescan; other topics and
     * non-agent participants are only logged.
     */
    @Override
    public void onParticipantJoined(AEDParticipant newParticipant, AEDTopic topic) {
        Log.v(TAG, "onParticipantJoined: topic:"+topic.getId() + ", inputTopic"+inputTopic.getId());
        Log.v(TAG, "topic == inputTopic="+(topic == inputTopic));
        Log.v(TAG, "participant is agent=" + AgentUtil.isParticipantAnAgent(newParticipant));
        if (topic == inputTopic && AgentUtil.isParticipantAnAgent(newParticipant)) {
            refreshInputElements();
        }
    }


    /**
     * Skipped while screen sharing is paused. Clearing before scanning makes the joining agent
     * receive a fresh on-page message built from newly assigned ids.
     */
    private synchronized void refreshInputElements() {
        if(!screenManager.isScreenSharingPaused()) {
            Log.d(TAG, "refreshInputElements: ");
            clearLocalInputElementScanCache();
            scanForInputElements();
        }
    }

    @Override
    public void permissionChangedForParticipant(AEDTopicPermission aedTopicPermission, AEDParticipant aedParticipant) {

    }

    /**
     * Revokes an agent's permission when it leaves. The cast relies on this listener being set
     * only on the private input topic.
     */
    @Override
    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
        if ( AgentUtil.isParticipantAnAgent(participant))
        {
            ((AEDPrivateTopic) topic).updatePermissionForParticipant(AEDTopicPermission.NONE,participant);
        }
    }

    @Override
    public void onSubtopicOpened(AEDTopic topic) {

    }

    @Override
    public void onSubtopicClosed(AEDTopic topic) {

    }

    /**
     * Returns null for any WebView that has not been wrapped by a scan.
     */
    public InputtableWebViewWrapper getInputtableWebViewWrapper(WebView webView) {
        return webViews.get(webView);
    }

    /**
     * Recording the latest descriptor here means the next periodic check sees no difference for
     * this change and does not resend it.
     */
    @Override
    public void onInputElementValueChanged(InputElement element, boolean originatedLocally) {
        JSONObject descriptor = element.getDescriptor();
        if (descriptor != null) {
            inputElementDescriptors.put(element.getId(), descriptor);
        }
    }

    /**
     * A reconnect runs the same full rescan as an agent joining, subject to the pause check.
     */
    @Override
    public void onTopicReconnected(AEDTopic topic) {
        refreshInputElements();
    }

    /**
     * Each message from the service is reposted to run on this handler's looper, and its contents
     * are ignored. The work is skipped while sharing is paused or when the content view is not a
     * ViewGroup; otherwise web views refresh before native inputs are diffed.
     */
    @SuppressLint("HandlerLeak")
    private class InputElementScanHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(!screenManager.isScreenSharingPaused()) {
                        View contentView = ScreenHelper.getContentView(core.getCurrentActivity());
                        if (contentView instanceof ViewGroup) {
                            refreshWebViewInputElements();
                            checkForInputElementValueChanges();
                        }
                    }
                }
            });
        }
    }

    /**
     * One listener is created per wrapped WebView, bound to that view and its wrapper, so its
     * callbacks affect only that view's element list.
     */
    private final class WebViewInputElmentsListenerImpl implements WebViewInputElementsListener {
        private final WebView webView;
        private final InputtableWebViewWrapperImpl webViewWrapper;

        private WebViewInputElmentsListenerImpl(WebView webView, InputtableWebViewWrapperImpl webViewWrapper) {
            this.webView = webView;
            this.webViewWrapper = webViewWrapper;
        }

        /**
         * Replaces this WebView's previous elements with those in the report. When the topic is
         * joined, a non-empty web set bumps the screen id and sends an on-page message, and an
         * empty web and native set leaves the topic. When the topic is not joined, it opens it if
         * any web elements exist.
         */
        @Override
        public synchronized void onNewInputElements(String inputElementsJSON) {
            Log.d(TAG, "onNewInputElements - ENTRY");
            try {
                List<InputElement> elements = webViewInputElementMap.get(webView);
                if (elements != null && elements.size() != 0) {
                    for (InputElement element : elements) {
                        webInputElements.remove(element.getId());
                    }
                    elements.clear();
                } else {
                    elements = Collections.synchronizedList(new ArrayList<InputElement>());
                    webViewInputElementMap.put(webView, elements);
                }
                final JSONObject elementData = new JSONObject(inputElementsJSON);

                int screenId = elementData.getInt("screenId");
                // The screenId in the report is stored on the wrapper; it is separate from
                // androidScreenId, which is incremented below.
                webViewWrapper.setScreenId(screenId);
                JSONArray webDescriptors = elementData.getJSONArray("descriptors");
                if(webDescriptors == null){
                    Log.e(TAG, "No descriptors found");
                } else {
                    for (int i = 0; i < webDescriptors.length(); i++) {
                        String descriptor = webDescriptors.getString(i);
                        InputElement webElement = InputElementCreator.createFromWebDescriptor(webViewWrapper, descriptor);
                        if (webElement != null) {
                            webInputElements.put(webElement.getId(), webElement);
                            elements.add(webElement);
                            webElement.setOnElementChangedListener(AssistAEDInputManager.this);
                        }
                    }
                    Log.v(TAG, "scan inputTopic="+inputTopic);
                    Log.v(TAG, "inputTopic joined: "+(inputTopic != null && inputTopic.isJoined()));


                    if (inputTopic != null && inputTopic.isJoined()) {
                        // The size check covers web elements from every WebView, not only the one
                        // reporting.
                        if (webInputElements.size() > 0) {
                            androidScreenId.incrementAndGet();
                            sendInputElementsMessage(generateInputElementsPayload());
                        } else if (nativeInputElements.isEmpty()) {
                            leaveInputTopic();
                        }
                    }
                    else
                    {
                        if (webInputElements.size() > 0) {
                            openInputTopic();
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Converts coordinates relative to the WebView into screen coordinates by adding the
         * WebView's on-screen position. Example: WebView at (0, 200) and a click at (30, 40) give
         * (30, 240). It adds the current screen id and sends the click with clicked-by id -1.
         */
        @Override
        public void onInputElementClicked(final String clickedElementDescriptor, int x, int y) {
            Log.i(TAG, "Webview input element clicked: " + clickedElementDescriptor);
            int[] location = new int[2];
            webView.getLocationOnScreen(location);
            int webviewX = x + location[0];
            int webviewY = y + location[1];

            try {
                WebInputElement element = new WebViewInputElement(webViewWrapper, clickedElementDescriptor, webviewX, webviewY);
                JSONObject descriptor;
                if ((descriptor = element.getDescriptor()) != null) {
                    element.getDescriptor().put("screenId", androidScreenId.get());
                    sendInputElementClickedMessage(element, -1);
                }

            } catch (JSONException e) {
                Log.e(TAG, "Error sending clicked webView input element", e);
            }
        }

        /**
         * Expects {"changed": {...}}; if the index is non-negative and known, it updates that
         * element's descriptor. A full populated payload is then sent in every case that parses.
         */
        @Override
        public void onInputElementChanged(final String clickedElementDescriptor) {
            try {
                JSONObject changed = new JSONObject(clickedElementDescriptor).getJSONObject("changed");
                int index = changed.getInt("index");
                if (index >= 0) {
                    WebInputElement element = (WebInputElement) webInputElements.get(index);
                    if (element != null) {
                        element.updateDescriptor(changed.toString(), true);
                    }
                }
                sendInputElementsPopuplatedMessage(generateInputElementsPayload());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageUnloaded() {
            Log.d(TAG, "onPageUnloaded");
            resetWebViewJavascriptInjected();
        }

        /**
         * Leaves the topic only when no native inputs are registered.
         */
        @Override
        public void onNoInputElements() {
            Log.d(TAG, "onNoInputElements");
            if (nativeInputElements.isEmpty()) {
                leaveInputTopic();
            }

        }
    }
}
