/*
 * STAND-IN: the collaboration server's JSON-AED topics over the UC socket (see UcEndpoint): topics
 * by name with key -> {value, version}, subscribers and an optional expiry; replies to the requester
 * and TOPIC_UPDATE / TOPIC_MESSAGE to the other subscribers.
 */
package stub.server;

import org.json.simple.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static stub.server.UcEndpoint.msg;

/** JSON-AED topics; runs under the UcEndpoint's lock. */
public class UcTopics {

    static class Entry {
        final String value;
        final int version;

        Entry(String value, int version) {
            this.value = value;
            this.version = version;
        }
    }

    static class Topic {
        final String name;
        final Map<String, Entry> data = new LinkedHashMap<>();
        final Set<UcEndpoint.Session> subscribers = new LinkedHashSet<>();
        int version;
        ScheduledFuture<?> expiry;

        Topic(String name) {
            this.name = name;
        }
    }

    private final UcEndpoint uc;
    private final Map<String, Topic> topics = new LinkedHashMap<>();

    UcTopics(UcEndpoint uc) {
        this.uc = uc;
    }

    /** Handles a JSON-AED request; false when the message is not one. */
    boolean onMessage(UcEndpoint.Session from, JSONObject m) {
        String type = (String) m.get("type");
        String name = m.get("topic") == null ? null : String.valueOf(m.get("topic"));
        Topic topic = name == null ? null : topics.get(name);
        switch (type) {
            case "CREATE_TOPIC":
                if (name == null || name.isEmpty()) {
                    error(from, "TOPIC_CREATE_ERROR", m, "No topic name");
                } else if (topic != null) {
                    reply(from, "TOPIC_CONFLICT", name);
                } else {
                    Topic created = new Topic(name);
                    topics.put(name, created);
                    if (m.get("timeout") instanceof Number && ((Number) m.get("timeout")).longValue() > 0) {
                        created.expiry = uc.later(() -> expire(created),
                                TimeUnit.SECONDS.toMillis(((Number) m.get("timeout")).longValue()));
                    }
                    reply(from, "TOPIC_CREATED", name);
                }
                return true;
            case "SUBSCRIBE":
                if (topic == null) {
                    error(from, "SUBSCRIBE_ERROR", m, "No such topic");
                } else {
                    reply(from, topic.subscribers.add(from) ? "SUBSCRIBED" : "SUBSCRIBE_CONFLICT", name);
                }
                return true;
            case "GET_ALL_TOPIC_DATA":
                if (topic == null) {
                    error(from, "TOPIC_DATA_ERROR", m, "No such topic");
                } else {
                    JSONObject data = new JSONObject();
                    for (Map.Entry<String, Entry> e : topic.data.entrySet()) {
                        data.put(e.getKey(), e.getValue().value);
                    }
                    uc.send(from, msg("TOPIC_DATA", "topic", name, "data", data));
                }
                return true;
            case "PUBLISH":
            case "UNPUBLISH": {
                boolean publish = "PUBLISH".equals(type);
                String key = m.get("key") == null ? null : String.valueOf(m.get("key"));
                String errorType = publish ? "PUBLISH_ERROR" : "UNPUBLISH_ERROR";
                if (topic == null || !topic.subscribers.contains(from)) {
                    error(from, errorType, m, "Not subscribed to topic");
                } else if (key == null || (!publish && !topic.data.containsKey(key))) {
                    error(from, errorType, m, "No such key");
                } else {
                    int version = ++topic.version;
                    String value = publish ? String.valueOf(m.get("value")) : null;
                    if (publish) {
                        topic.data.put(key, new Entry(value, version));
                        uc.send(from, msg("PUBLISHED", "topic", name, "key", key, "value", value, "version", version));
                    } else {
                        topic.data.remove(key);
                        uc.send(from, msg("UNPUBLISHED", "topic", name, "key", key, "version", version));
                    }
                    JSONObject update = msg("TOPIC_UPDATE", "topic", name, "key", key, "version", version,
                            "deleted", !publish);
                    if (publish) {
                        update.put("value", value);
                    }
                    toOthers(topic, from, update);
                }
                return true;
            }
            case "SEND_MESSAGE":
                if (topic == null || !topic.subscribers.contains(from)) {
                    error(from, "SEND_MESSAGE_ERROR", m, "Not subscribed to topic");
                } else {
                    uc.send(from, msg("MESSAGE_SENT", "topic", name, "message", m.get("message")));
                    toOthers(topic, from, msg("TOPIC_MESSAGE", "topic", name, "message", m.get("message")));
                }
                return true;
            case "UNSUBSCRIBE":
                if (topic == null || !topic.subscribers.remove(from)) {
                    error(from, "UNSUBSCRIBE_ERROR", m, "Not subscribed to topic");
                } else {
                    reply(from, "UNSUBSCRIBED", name);
                }
                return true;
            case "DELETE_TOPIC":
                if (topic == null) {
                    error(from, "TOPIC_DELETE_ERROR", m, "No such topic");
                } else {
                    topics.remove(name);
                    if (topic.expiry != null) {
                        topic.expiry.cancel(false);
                    }
                    Set<UcEndpoint.Session> told = new LinkedHashSet<>(topic.subscribers);
                    told.add(from);
                    for (UcEndpoint.Session s : told) {
                        uc.send(s, msg("TOPIC_DELETED", "topic", name, "message", "Topic deleted"));
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private void expire(Topic topic) {
        synchronized (uc) {
            if (topics.remove(topic.name, topic)) {
                for (UcEndpoint.Session s : topic.subscribers) {
                    uc.send(s, msg("TOPIC_EXPIRED", "topic", topic.name));
                }
            }
        }
    }

    private void toOthers(Topic topic, UcEndpoint.Session from, JSONObject m) {
        for (UcEndpoint.Session s : topic.subscribers) {
            if (s != from) {
                uc.send(s, (JSONObject) m.clone());
            }
        }
    }

    private void reply(UcEndpoint.Session to, String type, String topic) {
        uc.send(to, msg(type, "topic", topic));
    }

    /** An error reply: the reason as message, the failed request, and its key/value. */
    private void error(UcEndpoint.Session to, String type, JSONObject request, String reason) {
        JSONObject m = msg(type, "topic", request.get("topic"), "message", reason, "original_message", request);
        if (request.containsKey("key")) {
            m.put("key", request.get("key"));
        }
        if (request.containsKey("value")) {
            m.put("value", request.get("value"));
        }
        uc.send(to, m);
    }
}
