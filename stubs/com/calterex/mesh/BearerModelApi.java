// Stand-in for the mesh library's BearerModelApi.
package com.calterex.mesh;

/**
 * Only its model number is used (a light's bearer model bit).
 */
public class BearerModelApi {

    public static final int MODEL_NUMBER = 23;
}
