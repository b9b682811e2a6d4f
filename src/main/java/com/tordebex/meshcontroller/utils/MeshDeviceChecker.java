/*
 * Tests and edits a device's supported-model set, held as two 64-bit masks. Model numbers below 64
 * map to a bit of the low mask, and higher numbers map to a bit of the high mask. isModelSupported
 * requires every listed model and isAnyModelSupported requires at least one.
 * getModelsLabelSupported uses the latter to turn a fixed set of model numbers into readable
 * names, and setModelToSupport returns both masks with one more bit set.
 */
package com.tordebex.meshcontroller.utils;

import com.calterex.mesh.BearerModelApi;

import java.util.ArrayList;

public class MeshDeviceChecker
{
    private static final int MODEL_SUPPORT_HIGHEST_BIT_POSITION     = 63;
    private static final int NUM_BITS_MODEL_SUPPORTED               = 64;

    /**
     * Builds one wanted mask per word and checks that masking the device bits leaves it unchanged,
     * so every requested bit must be present; with no model numbers it returns true. Example:
     * models 2 and 9 give low mask 0x204, so device low 0x206 passes and 0x004 fails.
     */
    public static boolean isModelSupported(long lowDeviceModels, long highDeviceModels, int... modelNumbers) {
        boolean result = true;

        if (modelNumbers.length != 0) {

            long highValuesToCheck = 0;
            long lowValuesToCheck = 0;
            long highModelFilterResult;
            long lowModelFilterResult;

            for (int modelNumber : modelNumbers) {

                if (modelNumber < NUM_BITS_MODEL_SUPPORTED) {
                    lowValuesToCheck |= 1L << modelNumber;
                } else {
                    highValuesToCheck |= 1L << (modelNumber - MODEL_SUPPORT_HIGHEST_BIT_POSITION);
                }
            }

            lowModelFilterResult = lowValuesToCheck & lowDeviceModels;
            highModelFilterResult = highValuesToCheck & highDeviceModels;

            result = (lowModelFilterResult == lowValuesToCheck && highModelFilterResult == highValuesToCheck);
        }

        return result;
    }

    /**
     * Checks one model at a time and stops at the first bit that is present. An empty list yields
     * true, whereas once numbers are given the result starts at false.
     */
    public static boolean isAnyModelSupported(long lowDeviceModels, long highDeviceModels, int... modelNumbers) {
        boolean result = true;

        if (modelNumbers.length != 0) {

            long modelFilterResult;
            long modelToCheck;

            result = false;
            for (int modelNumber : modelNumbers) {

                modelToCheck = 0;
                if (modelNumber < NUM_BITS_MODEL_SUPPORTED) {
                    modelToCheck |= 1L << modelNumber;
                    modelFilterResult = modelToCheck & lowDeviceModels;
                } else {
                    modelToCheck |= 1L << (modelNumber - MODEL_SUPPORT_HIGHEST_BIT_POSITION);
                    modelFilterResult = modelToCheck & highDeviceModels;
                }

                if (modelFilterResult == modelToCheck) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static ArrayList<String> getModelsLabelSupported(
            long lowDeviceModels, long highDeviceModels)
    {
        // Each entry pairs by position with the label at the same index below, so reordering one
        // array without the other mislabels models.
        int[] modelNumbersSupported = {
                14,
                BearerModelApi.MODEL_NUMBER,
                9,
                2,
                20,
                12,
                19,
                21
        };
        String[] modelLabelsSupported = {
                "Attention Model",
                "Bearer Model",
                "Firmware Model",
                "Group Model",
                "Light Model",
                "Ping Model",
                "Power Model",
                "Switch Model"
        };

        ArrayList<String> modelsSupported = new ArrayList<>();

        // The two arrays are matched by index, so a length mismatch returns null instead of a
        // list.
        if (modelNumbersSupported.length != modelLabelsSupported.length) {
            modelsSupported = null;
        } else {

            for (int indexWithinArray = 0; indexWithinArray < modelNumbersSupported.length; indexWithinArray++) {
                int modelNumber = modelNumbersSupported[indexWithinArray];
                if (isAnyModelSupported(lowDeviceModels, highDeviceModels, modelNumber)) {
                    modelsSupported.add(modelLabelsSupported[indexWithinArray]);
                }
            }
        }

        return modelsSupported;
    }

    /**
     * Leaves the inputs untouched and returns a new two-element array: index 0 is the low mask and
     * index 1 is the high mask.
     */
    public static long[] setModelToSupport(
            long lowDeviceModels, long highDeviceModels, int modelNumber) {
        long newLowDeviceModels = lowDeviceModels;
        long newHighDeviceModels = highDeviceModels;

        if (modelNumber < NUM_BITS_MODEL_SUPPORTED) {
            newLowDeviceModels |= (1L << modelNumber);
        } else {
            newHighDeviceModels |= (1L << (modelNumber - MODEL_SUPPORT_HIGHEST_BIT_POSITION));
        }

        return new long[] {newLowDeviceModels, newHighDeviceModels};
    }
}
