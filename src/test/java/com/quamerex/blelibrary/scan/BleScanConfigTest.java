/*
 * Checks how BleScanConfig.Builder turns its criteria into ScanFilter objects and which
 * ScanSettings a built config carries. Filter i is made of the i-th entry of each criterion list,
 * so three names with one entry of every other criterion give three filters, and only the first
 * filter has the extra criteria. A builder that holds no criteria builds null filters with default
 * settings. Invalid criteria throw and add nothing to the builder.
 */
package com.quamerex.blelibrary.scan;

import android.app.Application;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleScanConfigTest {

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid DATA_UUID = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    @Test
    public void filterIIsMadeOfTheIthEntryOfEachList() {
        // The settings come from BleScanConfig's own settings builder, and assertSame below checks
        // that the config keeps this very instance.
        ScanSettings settings = BleScanConfig.newScanSettingsBuilder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // The names list is the only one with three entries, so the filter count follows it, and
        // each single-entry criterion lands only in filter 0.
        BleScanConfig config = new BleScanConfig.Builder()
                .addName("A").addName("B").addName("C")
                .addAddress("11:22:33:44:55:66")
                .addServiceUuid(SERVICE)
                .addServiceData(DATA_UUID, new byte[]{1})
                .addManufacturerData(0x59, new byte[]{2, 3}, new byte[]{-1, 0})
                .setScanSettings(settings)
                .build();

        assertSame(settings, config.settings);
        assertEquals(3, config.filters.size());
        ScanFilter first = config.filters.get(0);
        assertEquals("A", first.getDeviceName());
        assertEquals("11:22:33:44:55:66", first.getDeviceAddress());
        assertEquals(new ParcelUuid(SERVICE), first.getServiceUuid());
        assertArrayEquals(new byte[]{1}, first.getServiceData());
        assertEquals(0x59, first.getManufacturerId());
        // The mask is {-1, 0} for the two data bytes {2, 3}, so the first byte must match and the
        // second is ignored.
        assertArrayEquals(new byte[]{-1, 0}, first.getManufacturerDataMask());
        // later filters keep only their own entries
        ScanFilter second = config.filters.get(1);
        assertEquals("B", second.getDeviceName());
        assertNull(second.getDeviceAddress());
        assertNull(second.getServiceUuid());
        assertNull(second.getServiceDataUuid());
        // ScanFilter reports -1 as the manufacturer id when the filter has no manufacturer data.
        assertEquals(-1, second.getManufacturerId());
        assertEquals("C", config.filters.get(2).getDeviceName());
    }

    @Test
    public void noCriteriaGiveNoFiltersAndDefaultSettings() {
        // The config is built before reset(), so the check at the end shows that reset() does not
        // reach into configs already built.
        BleScanConfig.Builder builder = new BleScanConfig.Builder().addName("A");
        BleScanConfig built = builder.build();
        // After reset() the builder holds no criteria, and building then gives null filters, not
        // an empty list, while settings still get a value.
        builder.reset();

        BleScanConfig empty = builder.build();
        assertNull(empty.filters);
        assertNotNull(empty.settings);
        // a config built before reset() keeps its filters
        assertEquals("A", built.filters.get(0).getDeviceName());
    }

    @Test
    public void resetSettingsGiveLowPowerImmediateScanning() {
        // Low latency and a 5000 ms report delay are set first, so each assertion below shows a
        // value that resetFilterBuilder overwrote, and it also sets aggressive matching.
        ScanSettings settings = BleScanConfig.resetFilterBuilder(BleScanConfig.newScanSettingsBuilder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(5000)).build();
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, settings.getScanMode());
        assertEquals(0, settings.getReportDelayMillis());
        assertEquals(ScanSettings.MATCH_MODE_AGGRESSIVE, settings.getMatchMode());
    }

    @Test
    public void invalidCriteriaAreRefused() {
        BleScanConfig.Builder builder = new BleScanConfig.Builder();
        // Each call breaks one rule: an address of three octets, a null service UUID, a null
        // service-data UUID, a two-byte mask for one data byte, and a negative manufacturer id.
        assertThrows(IllegalArgumentException.class, () -> builder.addAddress("11:22:33"));
        assertThrows(IllegalArgumentException.class, () -> builder.addServiceUuid(null, SERVICE));
        assertThrows(IllegalArgumentException.class, () -> builder.addServiceData(null, new byte[]{1}));
        assertThrows(IllegalArgumentException.class,
                () -> builder.addServiceData(DATA_UUID, new byte[]{1}, new byte[]{1, 2}));
        assertThrows(IllegalArgumentException.class, () -> builder.addManufacturerData(-1, new byte[]{1}, null));
        // None of the refused calls left a criterion in the builder, so it still builds null
        // filters.
        assertNull(builder.build().filters);
    }
}
