package com.evnelor.app.blemulti.custom;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Event bus over a single serialized PublishSubject. Sticky events are stored per exact runtime
 * class, and at most one event is kept for each class.
 */
public class RxBus {

    Handler handler;
    private static volatile RxBus instance;
    private final Subject<Object, Object> subject;
    private final Map<Class<?>, Object> stickyEvents;

    public RxBus() {
        // Bound to the main looper, so events from postDelay are always emitted on the main
        // thread, whatever thread scheduled them.
        handler = new Handler(Looper.getMainLooper());
        // PublishSubject only emits to {@link Subscriber}s that are subscribed at the time
        // the {@link #onNext(Object)} is called.
        subject = new SerializedSubject<>(PublishSubject.create());
        stickyEvents = new ConcurrentHashMap<>();
    }

    /**
     * Double-checked locking. The field is volatile so other threads never see a partly built
     * instance.
     */
    public static RxBus getDefault() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    /**
     * Pushes the given event to the observable immediately.
     *
     * @param event The event to push.
     */
    public void post(Object event) {
        subject.onNext(event);
    }

    /**
     * 延时推送
     *
     * @param event  The event to push.
     * @param millisecond 毫秒
     */
    public void postDelay(final Object event, long millisecond) {
        // The returned Runnable is not kept, so a delayed event cannot be cancelled and fires even
        // if reset() is called in between.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                subject.onNext(event);
            }
        }, millisecond);
    }

    /**
     * Gets the observable stream.
     *
     * @param eventType the event type
     * @return the observable for the event object
     */
    public <T> Observable<T> toObservable(Class<T> eventType) {
        return subject.ofType(eventType);
    }

    public boolean hasObservers(){
        return subject.hasObservers();
    }

    /**
     * Only drops the static reference. Code already holding the old bus keeps using it, and the
     * next getDefault() builds a new bus with an empty sticky store.
     */
    public void reset(){
        instance = null;
    }

    /**
     * Post a sticky event. Use this method instead of {@link #post(Object)} when you want
     * the event to be saved and emitted for later subscribers.
     *
     * @param event the data to send with the event
     */
    public void postSticky(Object event) {
        synchronized (stickyEvents) {
            // A later event of the same class replaces the earlier one. A null event throws
            // NullPointerException at getClass().
            stickyEvents.put(event.getClass(), event);
        }
        post(event);
    }

    /**
     * Gets the observable stream for this bus's sticky events
     *
     * @param eventType the event type
     * @return the observable for the event object
     */
    public <T> Observable<T> toObservableSticky(final Class<T> eventType) {
        synchronized (stickyEvents) {
            Observable<T> observable = subject.ofType(eventType);
            // The sticky event is read once, here. Every subscription to the returned observable
            // replays this captured value, not any sticky event posted later.
            final Object event = stickyEvents.get(eventType);

            if (event != null) {
                observable = observable.mergeWith(Observable.create(new Observable.OnSubscribe<T>() {
                    @Override
                    public void call(Subscriber<? super T> o) {
                        emitSticky(o);
                    }

                    public void emitSticky(Subscriber<? super T> subscriber) {
                        subscriber.onNext(eventType.cast(event));
                    }
                }));
            }
            return observable;
        }
    }

    /**
     * Gets the last saved sticky event.
     *
     * @param eventType the event type
     * @return the last event
     */
    public <T> T getStickyEvent(Class<T> eventType) {
        synchronized (stickyEvents) {
            // Lookup is by exact class, so asking for a supertype returns null. A missing entry
            // also gives null, because cast(null) is null.
            return eventType.cast(stickyEvents.get(eventType));
        }
    }

    /**
     * Remove and return an event from sticky events store
     *
     * @param eventType the event type
     * @return the removed event
     */
    public <T> T removeStickyEvent(Class<T> eventType) {
        synchronized (stickyEvents) {
            return eventType.cast(stickyEvents.remove(eventType));
        }
    }

    /**
     * Removes all sticky events from the store
     */
    public void removeAllStickyEvents() {
        synchronized (stickyEvents) {
            stickyEvents.clear();
        }
    }

}
