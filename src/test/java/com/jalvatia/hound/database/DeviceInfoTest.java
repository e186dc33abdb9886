package com.jalvatia.hound.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.jalvatia.hound.TestSupport;
import com.jalvatia.hound.request.AppInfoRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void dvidIsKeptInPreferencesAndLogFileAndRestoredFromEither() throws Exception {
        DeviceInfo.init(app);
        String dvid = DeviceInfo.getInstance().getDvid();
        assertEquals(40, dvid.length());
        assertEquals(1, DeviceInfo.getInstance().getInit());
        assertEquals(0, DeviceInfo.getInstance().getInit());
        // Without mounted storage the /log file lies in the cache folder.
        File log = new File(app.getCacheDir(), "log");
        assertEquals(dvid, new String(Files.readAllBytes(log.toPath())));
        ConfigStore prefs = new ConfigStore(app);

        prefs.saveStringConfig("punchboxdeviceid", "");
        TestSupport.resetSingletons();
        DeviceInfo.init(app);
        assertEquals(dvid, DeviceInfo.getInstance().getDvid());
        assertEquals(0, DeviceInfo.getInstance().getInit());
        assertEquals(dvid, prefs.getStringConfig("punchboxdeviceid", ""));

        assertTrue(log.delete());
        TestSupport.resetSingletons();
        DeviceInfo.init(app);
        assertEquals(dvid, DeviceInfo.getInstance().getDvid());
        assertEquals(dvid, new String(Files.readAllBytes(log.toPath())));
    }

    @Test
    public void commonParamsCarryDeviceAndMetaData() {
        assertEquals("?pkg=com.jalvatia.hound", new AppInfoRequest(app).getGetMethodUrl());

        DeviceInfo.init(app);
        Uri query = Uri.parse("http://tracker.example/" + new AppInfoRequest(app).getGetMethodUrl());
        assertEquals("10001", query.getQueryParameter("pid"));
        assertEquals("20002", query.getQueryParameter("cid"));
        assertEquals("1.2.0", query.getQueryParameter("ver"));
        assertEquals("com.jalvatia.hound", query.getQueryParameter("pkg"));
        assertEquals(DeviceInfo.getInstance().getDvid(), query.getQueryParameter("dvid"));
        assertEquals("1", query.getQueryParameter("init"));
        assertEquals("Android", query.getQueryParameter("dt"));
    }

    @Test
    public void gpsIsLongitudeCommaLatitudeWhateverTheLocale() {
        DeviceInfo.init(app);
        assertEquals("", DeviceInfo.getInstance().getGPS());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.40739);
        fix.setLatitude(39.90421);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("116.407,39.904", DeviceInfo.getInstance().getGPS());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
