/*
 * Checks MeshDeviceChecker's model-support masks, which are passed around as a pair of longs.
 * setModelToSupport returns the updated pair, so calls are chained to add models. The checks cover
 * the labels of the supported models, the all-of and any-of checks, and models of 64 and above
 * landing in the second long.
 */
package com.tordebex.meshcontroller.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class MeshDeviceCheckerTest {
    /**
     * Model numbers as used by the checker; the labels expected for GROUP and POWER are "Group
     * Model" and "Power Model".
     */
    private static final int GROUP = 2, POWER = 19, LIGHT = 20;

    @Test
    public void labelsNameTheSupportedModels() {
        long[] models = MeshDeviceChecker.setModelToSupport(0, 0, GROUP);
        // Passes in the pair from the previous call, so that GROUP stays set when POWER is added.
        models = MeshDeviceChecker.setModelToSupport(models[0], models[1], POWER);

        assertEquals(Arrays.asList("Group Model", "Power Model"),
                MeshDeviceChecker.getModelsLabelSupported(models[0], models[1]));
    }

    @Test
    public void allOrAnyOfTheListedModels() {
        long[] models = MeshDeviceChecker.setModelToSupport(0, 0, GROUP);

        assertTrue(MeshDeviceChecker.isModelSupported(models[0], models[1], GROUP));
        // isModelSupported needs every listed model, so adding unset LIGHT makes it false, while
        // isAnyModelSupported needs only one.
        assertFalse(MeshDeviceChecker.isModelSupported(models[0], models[1], GROUP, LIGHT));
        assertTrue(MeshDeviceChecker.isAnyModelSupported(models[0], models[1], LIGHT, GROUP));
        assertFalse(MeshDeviceChecker.isAnyModelSupported(models[0], models[1], LIGHT));
        // With no models listed, both checks give true.
        assertTrue(MeshDeviceChecker.isModelSupported(0, 0));
        assertTrue(MeshDeviceChecker.isAnyModelSupported(0, 0));
    }

    @Test
    public void modelsFrom64UseTheHighWord() {
        long[] models = MeshDeviceChecker.setModelToSupport(0, 0, 70);

        // Model 70 leaves the first long at 0 and sets a bit in the second.
        assertEquals(0, models[0]);
        assertEquals(1L << 7, models[1]);
        assertTrue(MeshDeviceChecker.isModelSupported(models[0], models[1], 70));
        assertTrue(MeshDeviceChecker.isAnyModelSupported(models[0], models[1], 70));
        assertFalse(MeshDeviceChecker.isModelSupported(models[0], models[1], 71));
    }
}
