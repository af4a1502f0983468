package com.mivotor.fcsdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivotor.fcsdk.android.uc.UCListener;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test support: bounded waits that keep the main looper running, and a recording UC listener. */
public final class Waits {
    private Waits() {
    }

    /** Waits up to timeoutMs (real time) for the condition, running the main looper meanwhile. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        await(what, timeoutMs, Duration.ZERO, condition);
    }

    /** As {@link #await}, also moving the main looper's clock on by step each round. */
    public static void await(String what, long timeoutMs, Duration step, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records each UC event as text, e.g. "started", "retry 0 500", "error E R". */
    public static class Events implements UCListener {
        public final List<String> events = new CopyOnWriteArrayList<>();

        public boolean has(String event) {
            return events.contains(event);
        }

        public void onSessionStarted() {
            events.add("started");
        }

        public void onSessionNotStarted() {
            events.add("notStarted");
        }

        public void onSystemFailure() {
            events.add("systemFailure");
        }

        public void onConnectionLost() {
            events.add("lost");
        }

        public void onConnectionRetry(int attempt, long delay) {
            events.add("retry " + attempt + " " + delay);
        }

        public void onConnectionReestablished() {
            events.add("reestablished");
        }

        public void onGenericError(String error, String reason) {
            events.add("error " + error + " " + reason);
        }
    }
}
