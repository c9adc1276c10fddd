/*
 * Robolectric tests for the settings tab of MainActivity, driven through its real views: each test
 * clicks or selects a control, then checks the files, toasts, clipboard or started intents it
 * leaves behind under the app's external files folder. setUp builds a fresh activity for every
 * test and opens tab index 2, so all view lookups below depend on that tab being shown. The choose
 * helper and TestSupport.idle let queued main-thread work finish before a test reads its result.
 */
package com.meldarex.mobile.launcher.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.meldarex.mobile.R;
import com.meldarex.mobile.TestSupport;
import com.meldarex.mobile.launcher.MainActivity;
import com.meldarex.mobile.launcher.data.LastServerStore;
import com.meldarex.mobile.launcher.util.GameDiagnostics;
import com.meldarex.mobile.launcher.util.MobileButtonStyle;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;
import com.meldarex.mobile.launcher.util.SampGoLinks;

import org.ini4j.Wini;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Each test gets its own activity and external files folder, so the settings.ini, outbox and log
 * files written by one test are not seen by the next.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private MainActivity activity;
    private File root;

    @Before
    public void setUp() throws Exception {
        // Clears any nickname left by an earlier test before the activity starts and reads its
        // state.
        TestSupport.forgetNickname();
        // FileProvider keeps the first test's folders for the process; each test here has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getExternalFilesDir(null);
        // Index 2 is the tab whose views (spinners, report and log buttons) every test below looks
        // up; without it, findViewById would not find them.
        activity.selectMainTab(2);
        TestSupport.idle();
    }

    /**
     * Selecting a spinner item only queues the selection callback, so idling afterwards lets the
     * style switch finish writing settings.ini before the caller checks it.
     */
    private void choose(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        TestSupport.idle();
    }

    @Test
    public void hudSwitchEditsSettingsAndSwapsTheActiveLayout() throws Exception {
        // A hand-edited standard HUD file must survive a round trip: switching to PC puts the
        // bundled PC layout in Adjustable.cfg, and switching back restores the user's text byte
        // for byte.
        File active = new File(root, "Adjustable.cfg");
        TestSupport.write(active, "mi hud estándar");
        choose(R.id.hud_style_spinner, 1);
        assertEquals("pc", new Wini(new File(root, "SAMP/settings.ini")).get("gui", "hudstyle"));
        assertEquals(TestSupport.read(active), new String(activity.getAssets().open("hud_pc_adjustable.cfg").readAllBytes()));
        choose(R.id.hud_style_spinner, 0);
        assertEquals("standard", new Wini(new File(root, "SAMP/settings.ini")).get("gui", "hudstyle"));
        assertEquals("mi hud estándar", TestSupport.read(active));
    }

    @Test
    public void buttonSwitchWritesTransparentThenNormalToSettings() throws Exception {
        // Every file of the transparent pack is created first, so the switch to transparent is
        // committed at once rather than left waiting for a download.
        for (String path : MobileButtonStyle.transparentManifestPaths()) TestSupport.write(new File(root, path), "x");
        choose(R.id.button_style_spinner, 1);
        assertEquals("transparent", new Wini(new File(root, "SAMP/settings.ini")).get("gui", "buttonstyle"));
        choose(R.id.button_style_spinner, 0);
        assertEquals("normal", new Wini(new File(root, "SAMP/settings.ini")).get("gui", "buttonstyle"));
        // After going back to normal, no transparent download is still pending.
        assertFalse(MobileButtonStyle.shouldDownloadTransparent(activity));
    }

    @Test
    public void aReportLandsInTheOutboxWithTheExplanation() throws Exception {
        ((EditText) activity.findViewById(R.id.settings_report_explanation)).setText("se cerró al entrar, password=1234");
        activity.findViewById(R.id.settings_report_crash).performClick();
        String status = ((TextView) activity.findViewById(R.id.settings_report_status)).getText().toString();
        assertTrue(status, status.startsWith("Informe guardado: "));
        // The status text is "Informe guardado: " followed by the report id, and that id is also
        // the outbox file name, e.g. id abc gives lsrp_diagnostic_outbox/abc.json.
        String id = status.substring("Informe guardado: ".length());
        JSONObject report = new JSONObject(TestSupport.read(new File(root, "lsrp_diagnostic_outbox/" + id + ".json")));
        assertEquals("manual_diagnostic", report.getString("kind"));
        // The value after password= is replaced in the saved explanation, while the rest of the
        // text is kept unchanged.
        assertEquals("se cerró al entrar, password=[REDACTADO]", report.getString("userExplanation"));
    }

    @Test
    public void theLogDialogShowsTheGameLogAndSharesIt() throws Exception {
        activity.findViewById(R.id.settings_view_game_log).performClick();
        // With no samp_log.txt the button only shows a toast and opens no dialog.
        assertEquals("Todavía no hay un samp_log.txt para mostrar.", ShadowToast.getTextOfLatestToast());

        TestSupport.write(new File(root, "samp_log.txt"), "[12:00:00] SAMPGO_SESSION_START target=a:1\n[chat] hola\n");
        activity.findViewById(R.id.settings_view_game_log).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("[12:00:00] SAMPGO_SESSION_START target=a:1\n[chat] hola\n",
                ((TextView) dialog.findViewById(R.id.game_log_text)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void diagnosticsControlsRewriteTheConfigRequestDumpsAndExportTheSession() throws Exception {
        ((CompoundButton) activity.findViewById(R.id.settings_debug_verbose)).setChecked(true);
        File config = new File(root, "SAMP/diagnostics.ini");
        assertTrue(TestSupport.read(config).contains("verbose=1"));
        assertTrue(TestSupport.read(config).contains("trace_rpc=1"));
        choose(R.id.settings_debug_diagnostics_profile, 1);
        assertTrue(TestSupport.read(config).contains("profile=UIF"));

        activity.findViewById(R.id.settings_debug_export).performClick();
        // Export needs a recorded session; before any game launch it only shows a toast.
        assertEquals("Todavía no hay una sesión de diagnóstico para exportar.", ShadowToast.getTextOfLatestToast());
        // Recording a launch for play.example.com:7777 gives export a session whose lifecycle log
        // contains GAME_LAUNCH_BEGIN and that target.
        GameDiagnostics.beginGameLaunch(activity, "play.example.com", 7777);
        activity.findViewById(R.id.settings_debug_dump_now).performClick();
        assertTrue(new File(root, "SAMP/dump.request").isFile());
        activity.findViewById(R.id.settings_debug_export).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The export is a single text file under diagnostics/ named sampgo-session-…, built from
        // sections headed like "===== lifecycle.txt =====".
        File[] exports = new File(root, "diagnostics").listFiles((dir, name) -> name.startsWith("sampgo-session-"));
        String export = TestSupport.read(exports[0]);
        assertTrue(export.contains("===== lifecycle.txt ====="));
        assertTrue(export.contains("GAME_LAUNCH_BEGIN"));
        assertTrue(export.contains("target=play.example.com:7777"));
    }

    @Test
    public void copyIpAndLinksUseTheLastServerAndTheProjectAddresses() {
        activity.findViewById(R.id.settings_copy_ip).performClick();
        // Before any server is saved, copy-IP shows a toast and leaves the clipboard untouched.
        assertEquals("Todavía no jugaste en ningún servidor.", ShadowToast.getTextOfLatestToast());
        SAMPServerInfo server = new SAMPServerInfo();
        server.setAddress("play.example.com");
        server.setPort(7778);
        LastServerStore.save(activity, server);
        activity.findViewById(R.id.settings_copy_ip).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The copied text is address and port joined by a colon, here play.example.com and 7778.
        assertEquals("play.example.com:7778", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.settings_discord).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(SampGoLinks.DISCORD, open.getDataString());
        // The Discord link opens straight in a VIEW intent, with no confirmation dialog left
        // showing.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
