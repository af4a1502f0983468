/*
 * STAND-IN for the media engine org.acbrtc (a WebRTC build with no jar or native library on this
 * machine): plain Java, only the members the call SDK uses, no real media.
 */
package org.acbrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        /** Accepts "offer" or "OFFER". */
        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
