/*
 * Callback for mesh events of one event type, delivered through subscribeMeshEvents.
 */
package com.tordebex.meshcontroller.interfaces;

import com.tordebex.meshcontroller.events.BaseEvent;

public interface IMeshObserver<T extends BaseEvent> {
    void onMeshEvent(T event);
}
