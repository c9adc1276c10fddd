/*
 * Robolectric tests that drive the launcher's main activity end to end. On start it shows the home
 * screen and rebuilds a deleted settings.ini, and the bottom bar switches fragments. The home
 * nickname field saves only names the launcher accepts. A game launch blocks a second launch until
 * the game activity has come and gone, then clears the pending session and stops the guard
 * service. setUp runs before every test, so each test starts from the same nickname state.
 */
package com.meldarex.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meldarex.mobile.R;
import com.meldarex.mobile.TestSupport;
import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.launcher.fragments.AccountFragment;
import com.meldarex.mobile.launcher.fragments.HomeFragment;
import com.meldarex.mobile.launcher.fragments.ServersFragment;
import com.meldarex.mobile.launcher.fragments.SettingsFragment;
import com.meldarex.mobile.launcher.util.GameDiagnostics;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;

import org.ini4j.Wini;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.forgetNickname();
    }

    /**
     * Returns whatever fragment sits in the fragment_place container, or null if none. The tests
     * check its class to know which tab is showing.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    @Test
    public void startsOnHomeAndRepairsSettingsAndOpensEachTab() throws Exception {
        // This first start only creates the file and gives the external files path. The assertTrue
        // on delete proves the file was made, so the second start below must rebuild it.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        File settings = new File(first.getExternalFilesDir(null), "SAMP/settings.ini");
        assertTrue(settings.delete());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second start finds no settings file and writes a fresh one with the client version
        // and HUD style defaults checked below.
        assertTrue(shown(activity) instanceof HomeFragment);
        assertTrue(settings.isFile());
        Wini ini = new Wini(settings);
        assertEquals("0.3.7", ini.get("client", "version"));
        assertEquals("standard", ini.get("gui", "hudstyle"));

        ViewGroup bar = activity.findViewById(R.id.main_layout);
        Class<?>[] screens = {HomeFragment.class, ServersFragment.class, SettingsFragment.class, AccountFragment.class};
        // Goes from the last tab to the first. Home is already showing, so each click is a real
        // switch. The screens array follows the bar's child order: 0 home, 1 servers, 2 settings,
        // 3 account.
        for (int tab = 3; tab >= 0; tab--) {
            bar.getChildAt(tab).performClick();
            // Lets the fragment transaction commit before the container is checked.
            TestSupport.idle();
            assertTrue(screens[tab].isInstance(shown(activity)));
            assertTrue(bar.getChildAt(tab).isSelected());
        }
        // The label is the Spanish UI text, so changing that string resource breaks this check.
        assertEquals("Cuenta", ((TextView) bar.getChildAt(3).findViewById(R.id.tab_label)).getText().toString());
    }

    @Test
    public void homeSavesTypedNameAndPlayWithoutLastServerOpensServers() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText nickname = activity.findViewById(R.id.home_nickname);
        nickname.setText("Carl_Johnson");
        File settings = new File(activity.getExternalFilesDir(null), "SAMP/settings.ini");
        // The file is read straight after setText with no idling, so the save runs inside the text
        // change itself.
        assertEquals("Carl_Johnson", new Wini(settings).get("client", "name"));
        assertEquals("Carl_Johnson", activity.synchronizeHomeNickname());

        // The launcher refuses this name, so the file keeps the last accepted one.
        nickname.setText("_mal");
        assertEquals("Carl_Johnson", new Wini(settings).get("client", "name"));
        // No server has been played in this test, so the notice shows and Play falls back to the
        // servers tab.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_no_last_server).getVisibility());

        activity.findViewById(R.id.play_button).performClick();
        TestSupport.idle();
        assertTrue(shown(activity) instanceof ServersFragment);
    }

    @Test
    public void comingBackFromTheGameClosesTheSessionAndAllowsAnotherLaunch() throws Exception {
        // The controller is kept so the launcher can later be paused, stopped and restarted, as
        // when the game covers it and returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Installs the game data so the data check passes and connectToServer can return true.
        TestSupport.installGameData(activity);
        SAMPServerInfo server = new SAMPServerInfo();
        server.setAddress("127.0.0.1");
        server.setPort(7777);
        server.setServerName("Prueba");

        assertTrue(activity.connectToServer(server, "", "Carl_Johnson"));
        // While a session is pending, a second call is refused and starts nothing.
        assertFalse("a second launch waits for the return", activity.connectToServer(server, "", "Carl_Johnson"));
        // A launch starts the game activity and a service, and records a pending session that
        // hasPendingGameSession can see.
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(SAMP.class.getName(), game.getComponent().getClassName());
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(GameDiagnostics.hasPendingGameSession(activity));

        // The game activity runs its full lifecycle in this process. Then the launcher comes back
        // to the front, and that return is what closes the session.
        Robolectric.buildActivity(SAMP.class, game).setup().pause().stop().destroy();
        controller.pause().stop().restart().start().resume();
        TestSupport.idle();

        assertFalse(GameDiagnostics.hasPendingGameSession(activity));
        // The service stopped is the guard service started at launch.
        Intent stopped = Shadows.shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(GameTaskGuardService.class.getName(), stopped.getComponent().getClassName());
        assertNull("an in-process finish offers no report", ShadowDialog.getLatestDialog());
        // Once the session is closed, the same server can be launched again.
        assertTrue(activity.connectToServer(server, "", "Carl_Johnson"));
    }
}
