package com.tordebex.meshcontroller.listeners;

import com.calterex.mesh.MeshService;

/**
 * Bluetooth Mesh Service connection callback.
 */
public interface MeshServiceListener {
    /**
     * Callback when MeshService connected successfully.
     *
     * @param service Instance of connected MeshService.
     */
    void onConnectedMeshService(MeshService service);

    /**
     * Callback when MeshService is disconnected.
     */
    void onDisconnectedMeshService();
}
