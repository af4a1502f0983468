package com.mivotor.assist.sdk.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.EditText;

import com.mivotor.assist.sdk.AssistSession;
import com.mivotor.assist.sdk.web.WebViewInputElementsListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stub.agent.AgentClient;

/** The app's native inputs are described to the agent, who sets their values. */
@RunWith(RobolectricTestRunner.class)
public class FormCoEditTest {

    /** WebView inputs: the injected scripts report through the inputElementsCallback bridge. */
    @Test
    public void agentSeesAndFillsWebViewInputs() throws Exception {
        try (AssistSession session = new AssistSession()) {
            WebView page = new WebView(session.activity);
            session.content.addView(page, 400, 300);
            session.cobrowse(session.builder());
            AgentClient agent = session.agent;

            ShadowWebView web = shadowOf(page);
            AssistSession.await(() -> "javascript:getInputElementsWhenLoaded()".equals(web.getLastLoadedUrl()), 5000, "scripts injected");
            WebViewInputElementsListener bridge = (WebViewInputElementsListener) web.getJavascriptInterface("inputElementsCallback");
            bridge.onNewInputElements("{\"screenId\":1,\"descriptors\":[{\"index\":0,\"type\":\"text\",\"label\":\"City\",\"value\":\"\"}]}");
            AgentClient.Topic input = agent.awaitTopic(0, "input", 10000);
            JSONObject elements = new JSONObject(agent.awaitMessage(input.id, 6001, 10000).text(2));
            assertEquals("City", elements.getJSONArray("descriptors").getJSONObject(0).getString("label"));

            JSONObject update = new JSONObject().put("screenId", elements.getInt("screenId"))
                    .put("descriptors", new JSONArray().put(new JSONObject().put("index", 0).put("value", "Oslo")));
            agent.send(input.id, 6002, AgentClient.utf8(update.toString()));
            AssistSession.await(() -> web.getLastLoadedUrl().startsWith("javascript:updateElements("), 5000, "page updated");
        }
    }

    @Test
    public void agentSeesAndFillsNativeInputs() throws Exception {
        try (AssistSession session = new AssistSession()) {
            EditText name = new EditText(session.activity);
            name.setContentDescription("Name");
            session.content.addView(name, 300, 100);
            EditText password = new EditText(session.activity);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            session.content.addView(password, 300, 100);
            CheckBox agree = new CheckBox(session.activity);
            agree.setContentDescription("Agree");
            session.content.addView(agree, 300, 100);
            session.cobrowse(session.builder());
            AgentClient agent = session.agent;

            AgentClient.Topic input = agent.awaitTopic(0, "input", 10000);
            JSONObject elements = new JSONObject(agent.awaitMessage(input.id, 6001, 10000).text(2));
            JSONArray descriptors = elements.getJSONArray("descriptors");
            assertEquals(2, descriptors.length());
            int nameIndex = -1;
            int agreeIndex = -1;
            for (int i = 0; i < descriptors.length(); i++) {
                JSONObject d = descriptors.getJSONObject(i);
                if ("Name".equals(d.getString("label"))) {
                    nameIndex = d.getInt("index");
                } else if ("Agree".equals(d.getString("label"))) {
                    agreeIndex = d.getInt("index");
                    assertFalse(d.getBoolean("checked"));
                }
            }

            JSONObject update = new JSONObject().put("screenId", elements.getInt("screenId"))
                    .put("descriptors", new JSONArray()
                            .put(new JSONObject().put("index", nameIndex).put("value", "Ada"))
                            .put(new JSONObject().put("index", agreeIndex).put("checked", true)));
            agent.send(input.id, 6002, AgentClient.utf8(update.toString()));
            AssistSession.await(() -> "Ada".equals(name.getText().toString()) && agree.isChecked(), 5000, "values set");
            assertTrue(password.getText().toString().isEmpty());
        }
    }

    /** A WebView without inputs leaves the native ones to the agent. */
    @Test
    public void nativeInputsStayBesideAWebViewWithoutInputs() throws Exception {
        try (AssistSession session = new AssistSession()) {
            EditText name = new EditText(session.activity);
            name.setContentDescription("Name");
            session.content.addView(name, 300, 100);
            WebView page = new WebView(session.activity);
            session.content.addView(page, 400, 300);
            session.cobrowse(session.builder());
            AgentClient agent = session.agent;

            AgentClient.Topic input = agent.awaitTopic(0, "input", 10000);
            JSONObject elements = new JSONObject(agent.awaitMessage(input.id, 6001, 10000).text(2));
            ShadowWebView web = shadowOf(page);
            AssistSession.await(() -> "javascript:getInputElementsWhenLoaded()".equals(web.getLastLoadedUrl()), 5000, "scripts injected");
            ((WebViewInputElementsListener) web.getJavascriptInterface("inputElementsCallback")).onNoInputElements();

            int index = elements.getJSONArray("descriptors").getJSONObject(0).getInt("index");
            JSONObject update = new JSONObject().put("screenId", elements.getInt("screenId"))
                    .put("descriptors", new JSONArray().put(new JSONObject().put("index", index).put("value", "Ada")));
            agent.send(input.id, 6002, AgentClient.utf8(update.toString()));
            AssistSession.await(() -> "Ada".equals(name.getText().toString()), 5000, "native value set");
        }
    }
}
