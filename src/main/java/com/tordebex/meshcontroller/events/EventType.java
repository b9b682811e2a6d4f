/*
 * Kinds of events that BaseEvent carries. UNKNOWN and REQUEST_BT come first, and the remaining
 * constants are the mesh events whose Bundle fields MeshEvent reads.
 */
package com.tordebex.meshcontroller.events;

public enum EventType {
    UNKNOWN,

    REQUEST_BT,
    // mesh
    EVENT_ASSOCIATING_DEVICE,
    EVENT_TIMEOUT,
    EVENT_LE_CONNECTED,
    EVENT_LE_DISCONNECTED,
    EVENT_BRIDGE_CONNECT_TIMEOUT,
    EVENT_DEVICE_DISCOVERED,
    EVENT_DEVICE_APPEARANCE,
    EVENT_DEVICE_ASSOCIATED,
    EVENT_GROUP_NUM_GROUPIDS,
    EVENT_GROUP_MODEL_GROUPID,
    EVENT_CONFIG_DEVICE_INFO,
    EVENT_RESET_DEVICE,
    EVENT_DATA_SENT,
    EVENT_RECEIVE_BLOCK_DATA
}
