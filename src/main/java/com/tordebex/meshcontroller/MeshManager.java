/*
 * Creates the process-wide MeshController through reset and afterwards hands out a MeshManager
 * instance; getInstance throws NullPointerException until reset has succeeded. Calling reset while
 * a controller is still registered makes the MeshController constructor throw
 * SingleInstanceException before either static field is assigned.
 */
package com.tordebex.meshcontroller;

import android.content.Context;

import com.tordebex.meshcontroller.listeners.MeshServiceListener;

/**
 * MeshManager
 */
public class MeshManager {
    private static final String TAG = "MeshManager";
    private static MeshManager meshManager;

    private static MeshController meshController;

    private MeshManager() {
    }

    public static void reset(Context context, MeshServiceListener serviceListener) {
        meshController = new MeshController(context, serviceListener);
        meshManager = new MeshManager();
    }

    public static MeshManager getInstance() {
        if (meshManager == null) {
            throw new NullPointerException("请先重置");
        }
        return meshManager;
    }
}
