/*
 * Robolectric tests that drive MainActivity and the SAMP game screen. Launching from the server
 * sheet writes settings.ini and the last server, then the started Intent brings up SAMP, whose
 * chat row appears once loading ends. connectToServer refuses out-of-range ports, missing game
 * data and a missing settings file. Clicking the history buttons checks the chat history's rules
 * on empty lines, repeats, the cap of twenty and the draft.
 */
package com.meldarex.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.meldarex.mobile.R;
import com.meldarex.mobile.TestSupport;
import com.meldarex.mobile.launcher.MainActivity;
import com.meldarex.mobile.launcher.UpdateActivity;
import com.meldarex.mobile.launcher.adapters.ServerInformationFragment;
import com.meldarex.mobile.launcher.data.LastServerStore;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;

import org.ini4j.Wini;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Cleared before the activity is built, so a nickname cached by an earlier test in the
        // same process cannot fill the name field.
        TestSupport.forgetNickname();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Always the loopback address; only the port varies between cases.
     */
    private static SAMPServerInfo server(int port) {
        SAMPServerInfo server = new SAMPServerInfo();
        server.setAddress("127.0.0.1");
        server.setPort(port);
        server.setServerName("Los Santos Vida Real");
        return server;
    }

    private static void send(EditText input, String line) {
        input.setText(line);
        // Fires the send editor action, so the line goes through the same path as the keyboard's
        // send key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void launchFromTheServerSheetReachesTheGameAndSendsChat() throws Exception {
        // Without these files the connect click would stop at the update dialog instead of
        // starting the game.
        TestSupport.installGameData(activity);
        ServerInformationFragment sheet = new ServerInformationFragment(activity, server(7777), null);
        sheet.show();
        ((EditText) sheet.findViewById(R.id.server_player_name)).setText("Carl_Johnson");
        sheet.findViewById(R.id.server_connect).performClick();
        assertFalse(sheet.isShowing());
        File root = activity.getExternalFilesDir(null);
        Wini settings = new Wini(new File(root, "SAMP/settings.ini"));
        assertEquals("127.0.0.1", settings.get("client", "host"));
        assertEquals("7777", settings.get("client", "port"));
        assertEquals("Carl_Johnson", settings.get("client", "name"));
        assertEquals(7777, LastServerStore.load(activity).getPort());

        // Robolectric only records started activities, so the recorded Intent is replayed into a
        // real SAMP activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<SAMP> game = Robolectric.buildActivity(SAMP.class, intent).setup();
        SAMP screen = game.get();
        TestSupport.idle();
        // Checked before waitUntil moves the looper clock, while the loading status is still
        // visible.
        assertEquals("Conectando a 127.0.0.1:7777…",
                ((TextView) screen.findViewById(R.id.loading_game_status)).getText().toString());
        View chatRow = screen.findViewById(R.id.main_input);
        // Each step advances the main looper 200 ms until loading gives way to the chat row.
        TestSupport.waitUntil(chatRow::isShown);
        assertFalse(screen.findViewById(R.id.loading_game_status).isShown());

        EditText input = screen.findViewById(R.id.main_et_input);
        send(input, "hola a todos");
        // The log must hold both the session marker with the target and the chat line prefixed
        // with the player's name.
        assertEquals("", input.getText().toString());
        String log = TestSupport.read(new File(root, "samp_log.txt"));
        assertTrue(log.contains("SAMPGO_SESSION_START target=127.0.0.1:7777"));
        assertTrue(log.contains("[chat] Carl_Johnson: hola a todos"));
        // This button steps to older history, so one click brings back the line just sent.
        screen.findViewById(R.id.main_but_input_next).performClick();
        assertEquals("hola a todos", input.getText().toString());

        // The first back press only hides the chat row; the second finishes the activity.
        screen.onBackPressed();
        assertFalse(chatRow.isShown());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void connectionControllerRefusesBadPortsMissingSettingsAndMissingData() throws Exception {
        // 65536 and 0 lie just outside 1..65535; both fail before any activity is started.
        assertFalse(activity.connectToServer(server(65536), ""));
        assertEquals("La dirección del servidor no es válida.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.connectToServer(server(0), ""));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Missing game data: the update dialog leads to the updater.
        assertFalse(activity.connectToServer(server(7777), "", "Carl_Johnson"));
        // The dialog's positive button opens UpdateActivity with mode GameDataUpdate.
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent updater = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), updater.getComponent().getClassName());
        assertEquals("GameDataUpdate", updater.getStringExtra("mode"));

        // A fresh activity keeps the dialog and started Intent left by the first part from
        // affecting the checks below.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.installGameData(fresh);
        File root = fresh.getExternalFilesDir(null);
        // Removing this one text file is enough to bring the update dialog back.
        assertTrue(new File(root, "Text/american.dxt").delete());
        assertFalse("without the text and font files", fresh.connectToServer(server(7777), "", "Carl_Johnson"));
        assertEquals("Actualización requerida", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        TestSupport.write(new File(root, "Textures/fonts/RussianFont.png"), "fuente");

        // With the game data now complete, deleting settings.ini makes the refusal come from the
        // missing settings, shown as a toast instead of a dialog.
        assertTrue(new File(root, "SAMP/settings.ini").delete());
        assertFalse(fresh.connectToServer(server(7777), "", "Carl_Johnson"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Los archivos del cliente todavía no están listos"));
        // None of these refusals start an activity.
        assertNull(shadowOf(fresh).getNextStartedActivity());
    }

    @Test
    public void chatHistorySkipsEmptyAndRepeatedLinesKeepsTwentyAndRestoresTheDraft() {
        SAMP screen = Robolectric.buildActivity(SAMP.class).setup().get();
        EditText input = screen.findViewById(R.id.main_et_input);
        View older = screen.findViewById(R.id.main_but_input_next);
        View newer = screen.findViewById(R.id.main_but_input_prev);
        // An empty send stores nothing, so stepping back leaves the input empty.
        send(input, "");
        older.performClick();
        assertEquals("no history yet", "", input.getText().toString());

        // 22 distinct lines, then a repeat of the last; the repeat is not stored, and only the
        // newest twenty, linea 3 to linea 22, remain.
        for (int i = 1; i <= 22; i++) send(input, "linea " + i);
        send(input, "linea 22");
        // Text typed but not sent is the draft that comes back after stepping past the newest
        // entry.
        input.setText("borrador");
        older.performClick();
        assertEquals("linea 22", input.getText().toString());
        older.performClick();
        assertEquals("the repeat was not stored", "linea 21", input.getText().toString());
        // Extra clicks stop at the oldest entry instead of wrapping around.
        for (int i = 0; i < 30; i++) older.performClick();
        assertEquals("only twenty are kept", "linea 3", input.getText().toString());
        newer.performClick();
        assertEquals("linea 4", input.getText().toString());
        // Stepping newer past linea 22 restores the draft.
        for (int i = 0; i < 30; i++) newer.performClick();
        assertEquals("borrador", input.getText().toString());
    }
}
