/*
 * Event holding an EventType and a Bundle payload. The constructor and both setters throw
 * NullPointerException on null, so type and data stay non-null through the public API. Subclasses
 * read the payload through the protected fields.
 */
package com.tordebex.meshcontroller.events;

import android.os.Bundle;

public class BaseEvent {
    protected EventType type;
    protected Bundle data;

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        if (type == null) {
            throw new NullPointerException("事件类型不能为空");
        }
        this.type = type;
    }

    public Bundle getData() {
        return data;
    }

    public void setData(Bundle data) {
        if (data == null) {
            throw new NullPointerException("数据不能为空");
        }
        this.data = data;
    }

    public BaseEvent(EventType type, Bundle data) {
        if (type == null || data == null)
            throw new NullPointerException("事件类型和数据不能为空");
        this.type = type;
        this.data = data;
    }
}
