package com.dratavia.gollum.api.gollumandroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GollumFirebaseTest {

    /**
     * JUnit builds a new instance for each test, so this field is read before setUp calls
     * initialize, and tearDown can put back the handler that existed before it.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    private Context context;
    private GollumFirebase firebase;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Written before initialize runs, so the user id set during initialize is this known
        // value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // Drops any singleton left over from an earlier test, so initialize runs on a fresh
        // instance.
        GollumFirebase.deleteInstance();
        firebase = GollumFirebase.getInstance();
        firebase.initialize(context);
    }

    @After
    public void tearDown() {
        GollumFirebase.deleteInstance();
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /** The lines the FirebaseAnalytics stand-in wrote since the last clear. */
    private static List<String> sent() {
        List<String> lines = new ArrayList<>();
        // Only the analytics tag is read; lines the class under test writes under its own tag stay
        // out of this list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static String events() {
        return String.join("\n", sent());
    }

    @Test
    public void initializeSetsTheAndroidIdAsUserId() {
        assertTrue(sent().contains("setUserId a1b2c3d4"));
    }

    @Test
    public void customEventsPutTheirValuesUnderTheirKeys() {
        // Clearing drops the setUserId line from setUp, so the list holds only this test's events.
        ShadowLog.clear();
        firebase.logCustomEvent("pd_cc1111_register_read_success", "id7", "name7");
        firebase.logCustomEvent("pd_other", "only_name");
        firebase.logCustomEvent("pd_score", 42);
        List<String> lines = sent();
        // Three calls are expected to give four lines, with a pd_supported_phone event logged
        // right after the first custom event.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("logEvent pd_cc1111_register_read_success "));
        assertTrue(lines.get(0).contains("item_id=id7") && lines.get(0).contains("item_name=name7"));
        assertTrue(lines.get(1), lines.get(1).startsWith("logEvent pd_supported_phone "));
        assertTrue(lines.get(2).startsWith("logEvent pd_other ") && lines.get(2).contains("item_name=only_name"));
        assertTrue(lines.get(3).startsWith("logEvent pd_score ") && lines.get(3).contains("score=42"));
    }

    @Test
    public void optOutSilencesEventsButNotTheUsbPhoneLogcatLine() {
        // Re-initializing with true is the opt-out named in the test; after it, no analytics line
        // may appear, yet the USB phone call still writes one line under GollumFirebase's own tag.
        firebase.initialize(context, true);
        ShadowLog.clear();
        firebase.logCustomEvent("pd_cc1111_build_type_read_success", "v");
        firebase.logUpdateFwEvent("pd_update_fw", 12, "00:11:22:33:44:55");
        firebase.logSupportedUsbPhoneEvent("usb");
        assertEquals(0, sent().size());
        List<ShadowLog.LogItem> own = ShadowLog.getLogsForTag("GollumFirebase");
        assertEquals(1, own.size());
        assertTrue(own.get(0).msg.startsWith("Supported USB phone detected: "));
    }

    @Test
    public void usbPhoneAndFirmwareUpdateEventsCarryTheirBundles() {
        ShadowLog.clear();
        firebase.logSupportedUsbPhoneEvent("usb");
        firebase.logUpdateFwEvent("pd_update_fw", 12, "00:11:22:33:44:55");
        String events = events();
        assertTrue(events, events.contains("logEvent pd_supported_usb_phone ")
                && events.contains("param_manufacturer_model=")
                && events.contains("param_version_sdk_int=35"));
        assertTrue(events, events.contains("logEvent pd_update_fw ")
                && events.contains("duration=12") && events.contains("mac_address=00:11:22:33:44:55"));
    }

    @Test
    public void catchExceptionInSdkBuildOnlyWritesLogcat() {
        ShadowLog.clear();
        firebase.logCatchException(new IllegalStateException("boom"), "caught", "Caller");
        // Expects no analytics line at all, and a first GollumFirebase line that holds only the
        // message argument, without the exception or the caller.
        assertEquals(0, sent().size());
        assertEquals("logCatchException: caught", ShadowLog.getLogsForTag("GollumFirebase").get(0).msg);
    }

    @Test
    public void logcatReporterHandsUncaughtExceptionsOn() {
        final List<Throwable> handed = new ArrayList<>();
        // Set before a fresh initialize, so the handler installed then captures this recorder as
        // the one to hand exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed.add(ex));
        GollumFirebase.deleteInstance();
        GollumFirebase.getInstance().initialize(context);
        RuntimeException crash = new RuntimeException("crash");
        // Calls the handler directly instead of letting a thread die, so the test stays on one
        // thread; assertSame then checks that the very same exception object was passed on.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, handed.size());
        assertSame(crash, handed.get(0));
    }
}
