/*
 * Holds one process-wide serialized PublishSubject that any thread can post objects to, and
 * exposes typed views of it through ofType. All IMeshObserver subscribers share a single MeshEvent
 * stream, created once when the bus is built. Each subscriber is wrapped in a MeshSubscriber,
 * which forwards events and logs any exception the observer throws, so the exception does not
 * propagate into the stream. Because the subject is a PublishSubject, events posted before a
 * subscription are not replayed to it.
 */
package com.tordebex.meshcontroller;

import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.interfaces.IMeshObserver;
import com.tordebex.meshcontroller.utils.Log;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Rx{@link Observable} 事件的包装
 */
class MeshBus {
    // 为保证事件的串行可见性，使用 SerializedSubject
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());
    // 为保证只用一个Observable对象，保存所有的IMeshObserver
    private final Observable<MeshEvent> baseObservable = toObservable(MeshEvent.class);

    /**
     * This field must be volatile for the double-checked locking in getDefault to work: without
     * it, another thread could see a reference to a MeshBus that is not fully built.
     */
    private volatile static MeshBus defaultInstance;

    // 使用单例
    private MeshBus() {
    }

    /**
     * The first null check skips the lock once the bus exists. The second check, made under the
     * class lock, stops two threads that both saw null from each creating a bus.
     */
    public static MeshBus getDefault() {
        if (defaultInstance == null) {
            synchronized (MeshBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new MeshBus();
                }
            }
        }
        return defaultInstance;
    }

    /**
     * 订阅MeshEvent
     */
    public Subscription subscribe(IMeshObserver<MeshEvent> observer) {
        // Each call adds a new subscriber to the shared baseObservable. The returned Subscription
        // is the caller's only way to detach.
        return baseObservable.subscribe(new MeshSubscriber(observer));
    }

    /**
     * 发布Event
     */
    public void post(Object event) {
        // With no scheduler involved, current subscribers receive the event on the posting thread
        // before this returns. The SerializedSubject keeps concurrent posts from different threads
        // from interleaving.
        bus.onNext(event);
    }

    /**
     * 将eventType注册成Observable
     */
    public <T> Observable<T> toObservable(Class<T> eventType) {
        // ofType passes only events that are instances of eventType, subclasses included, and
        // casts them.
        return bus.ofType(eventType);
    }

    /**
     * 把MeshEvent转发给IMeshObserver的订阅者
     */
    private static class MeshSubscriber extends Subscriber<MeshEvent> {
        private IMeshObserver<MeshEvent> meshObserver;

        public MeshSubscriber(IMeshObserver<MeshEvent> meshObserver) {
            this.meshObserver = meshObserver;
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(MeshEvent meshEvent) {
            try {
                // An exception from the observer is caught here, so it never reaches the
                // subscriber's error path and later events are still delivered.
                meshObserver.onMeshEvent(meshEvent);
            } catch (Exception e) {
                Log.E("MeshBus", e);
            }
        }
    }


}
