package com.meldarex.mobile.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldarex.mobile.TestSupport;
import com.meldarex.mobile.launcher.MainActivity;

import org.ini4j.Wini;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsRulesTest {
    private Context context;
    private File root;
    private File settings;

    @Before
    public void setUp() {
        context = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = context.getExternalFilesDir(null);
        settings = new File(root, "SAMP/settings.ini");
    }

    @Test
    public void hudStyleKeepsEachProfileAndRollsBackAFailedSwitch() throws Exception {
        File active = new File(root, "Adjustable.cfg");
        HudStyle.applySelection(context, "PC");
        assertTrue(HudStyle.isPc(context));
        TestSupport.write(active, "pc retocado");
        HudStyle.applySelection(context, "standard");
        assertFalse("a standard HUD that had no file gets none", active.exists());
        HudStyle.applySelection(context, HudStyle.PC);
        assertEquals("pc retocado", TestSupport.read(active));
        assertEquals(HudStyle.STANDARD, HudStyle.selected(null));

        HudStyle.applySelection(context, HudStyle.STANDARD);
        File profiles = new File(root, "SAMP/hud_profiles");
        for (File file : profiles.listFiles()) assertTrue(file.delete());
        assertTrue(profiles.delete());
        TestSupport.write(profiles, "no es una carpeta");
        assertThrows(IOException.class, () -> HudStyle.applySelection(context, HudStyle.PC));
        assertEquals("standard", new Wini(settings).get("gui", "hudstyle"));

        assertTrue(settings.delete());
        assertThrows(IOException.class, () -> HudStyle.applySelection(context, HudStyle.PC));
    }

    @Test
    public void transparentButtonsStayPendingUntilThePackIsInstalled() throws Exception {
        MobileButtonStyle.commitPending(context);
        assertEquals(MobileButtonStyle.NORMAL, MobileButtonStyle.selected(context));
        MobileButtonStyle.requestTransparent(context);
        assertTrue(MobileButtonStyle.shouldDownloadTransparent(context));
        assertThrows(IOException.class, () -> MobileButtonStyle.commitPending(context));
        assertEquals(MobileButtonStyle.NORMAL, MobileButtonStyle.selected(context));

        for (String path : MobileButtonStyle.transparentManifestPaths()) TestSupport.write(new File(root, path), "x");
        MobileButtonStyle.commitPending(context);
        assertTrue(MobileButtonStyle.isTransparent(context));
        assertEquals("transparent", new Wini(settings).get("gui", "buttonstyle"));
        assertTrue(new File(root, MobileButtonStyle.transparentManifestPaths().get(0)).delete());
        TestSupport.installGameData(context);
        assertEquals(List.of(MobileButtonStyle.transparentManifestPaths().get(0)),
                GameDataPreflight.inspect(context).getMissingFiles());
        MobileButtonStyle.select(context, "raro");
        assertFalse(MobileButtonStyle.shouldDownloadTransparent(context));
    }

    @Test
    public void readTailAlignsToALineAndRefusesAnEmptyLog() throws Exception {
        File log = new File(root, "samp_log.txt");
        assertThrows(IOException.class, () -> LocalGameLog.readPreview(context));
        TestSupport.write(log, "uno\ndos\u0000\ntres\n");
        LocalGameLog.Snapshot whole = LocalGameLog.readTail(log, 1024);
        assertEquals("uno\ndos \ntres\n", whole.text);
        assertFalse(whole.truncated);
        LocalGameLog.Snapshot tail = LocalGameLog.readTail(log, 7);
        assertTrue(tail.truncated);
        assertEquals("tres\n", tail.text);
        assertEquals(14, tail.originalBytes);
        assertThrows(IllegalArgumentException.class, () -> LocalGameLog.readTail(log, 0));
    }

    @Test
    public void reportsInferTheirKindFromTheCurrentSessionAndRedactSecrets() throws Exception {
        File log = new File(root, "samp_log.txt");
        TestSupport.write(log, "SAMPGO_CRASH signal=6 viejo\nSAMPGO_SESSION_START target=a:1\nbien\n");
        assertEquals("manual_diagnostic", GameDiagnostics.buildUploadPayload(context, "otro", null, "").getString("kind"));
        assertEquals("anr", GameDiagnostics.buildUploadPayload(context, " ANR ", null, "").getString("kind"));

        TestSupport.write(log, "SAMPGO_SESSION_START target=a:1\nx SAMPGO_CRASH signal=11 at=0x1\n");
        JSONObject crash = GameDiagnostics.buildUploadPayload(context, null, "resumen", "token=abc");
        assertEquals("native_crash", crash.getString("kind"));
        assertEquals("x SAMPGO_CRASH signal=11 at=0x1", crash.getString("summary"));
        assertEquals(11, crash.getJSONObject("crash").getInt("signal"));
        assertEquals("token=[REDACTADO]", crash.getString("userExplanation"));

        assertEquals("Authorization: [REDACTADO] ok", GameDiagnostics.redactSensitive("Authorization: Bearer abc.def ok"));
        assertEquals("{\"password\": [REDACTADO]}", GameDiagnostics.redactSensitive("{\"password\": \"s3cr3t\"}"));
        assertEquals("https://x/?key=[REDACTADO]&b=2#f", GameDiagnostics.redactSensitive("https://x/?key=zzz&b=2#f"));
        assertEquals("", GameDiagnostics.redactSensitive(null));
        assertEquals("ab", GameDiagnostics.limitCharacters("abc", 2));

        assertFalse(GameDiagnostics.shouldOfferCrashReport("target=a | La Activity de GTA terminó dentro del mismo proceso."));
        assertFalse(GameDiagnostics.shouldOfferCrashReport("Android reason=EXIT_SELF status=0"));
        assertTrue(GameDiagnostics.shouldOfferCrashReport("Android reason=EXIT_SELF status=1"));
        assertFalse(GameDiagnostics.shouldOfferCrashReport("Android reason=USER_REQUESTED status=0"));
        assertTrue(GameDiagnostics.shouldOfferCrashReport("Android reason=NATIVE_CRASH status=11"));
    }

    @Test
    public void theOutboxKeepsTheNewestThirtyTwoReports() throws Exception {
        File outbox = new File(root, "lsrp_diagnostic_outbox");
        String first = null;
        for (int i = 0; i < 32; i++) {
            String id = GameDiagnostics.queueUploadPayload(context, "manual_diagnostic", null, "n" + i)
                    .getString("clientReportId");
            if (first == null) first = id;
            new File(outbox, id + ".json").setLastModified(1_000_000L + i * 1_000L);
        }
        assertEquals(first, GameDiagnostics.getOldestQueuedUpload(context).getString("clientReportId"));
        GameDiagnostics.queueUploadPayload(context, "manual_diagnostic", null, "la última");
        assertEquals(32, outbox.list((dir, name) -> name.endsWith(".json")).length);
        assertFalse(new File(outbox, first + ".json").exists());

        String oldest = GameDiagnostics.getOldestQueuedUpload(context).getString("clientReportId");
        GameDiagnostics.markReportUploaded(context, oldest);
        assertEquals(31, outbox.list((dir, name) -> name.endsWith(".json")).length);
    }
}
