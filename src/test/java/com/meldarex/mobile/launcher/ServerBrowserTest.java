/*
 * Robolectric tests of the server browser tab against local stub servers. A content stub serves an
 * internet list and a hosted list written into a temporary folder. A game server stub answers
 * queries for one of the internet rows. setUp points the launcher at the stub through system
 * properties, and tearDown closes every stub and clears them. The tests cover loading and the
 * cached copy, the row ping and details sheet, favourites that survive a reload, and search,
 * filters and sorting.
 */
package com.meldarex.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.meldarex.mobile.R;
import com.meldarex.mobile.TestSupport;
import com.meldarex.mobile.launcher.data.FavoritesInfo;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;
import com.meldarex.stubs.ContentServerStub;
import com.meldarex.stubs.GameServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Tall enough for every row to stay on screen, so no row ping is dropped by a row scrolling away.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ServerBrowserTest {
    /**
     * Holds the list files and is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each stub opened in setUp goes here so tearDown can close it.
     */
    private final List<AutoCloseable> stands = new ArrayList<>();
    private ContentServerStub directory;
    private GameServerStub roleplay;

    @Before
    public void setUp() throws Exception {
        // Insertion order is kept, so the sheet shows version before weburl, as checked later.
        Map<String, String> rules = new LinkedHashMap<>();
        rules.put("version", "omp 1.2.0");
        rules.put("weburl", "lsvr.example");
        // Port 0 lets the stub pick a free port. The internet row below uses that port, so the
        // browser's query reaches this stub. The list says 40 players out of 100, but the stub
        // reports 42/200, so the sheet can show which source it used.
        roleplay = new GameServerStub(0, "Los Santos Vida Real", "Roleplay", "Español", 42, 200, false, rules);
        stands.add(roleplay);
        File lists = folder.newFolder("lists");
        // Three internet rows: one that the game stub answers, one with a password and 5 players,
        // and one flagged omp with 0 players.
        TestSupport.write(new File(lists, "internet.json"), "["
                + row(roleplay.getPort(), "Los Santos Vida Real", 40, "Roleplay", false, false)
                + "," + row(17702, "Carreras Callejeras", 5, "Racing", true, false)
                + "," + row(17703, "Zona de Guerra", 0, "Deathmatch", false, true) + "]");
        // The hosted list uses the versioned envelope with one entry. Together with the three
        // internet rows this gives the "4 servidores" checked later.
        TestSupport.write(new File(lists, "hosted.json"), "{\"version\":1,\"status\":\"ok\",\"servers\":"
                + "[{\"host\":\"127.0.0.1\",\"port\":17704,\"name\":\"SampGo Freeroam\",\"mode\":\"Freeroam\"}]}");
        // Port 0 again, with a list folder and no game data folder.
        directory = new ContentServerStub(0, lists, null);
        stands.add(directory);
        // These properties must be cleared in tearDown, or a later test would reach a closed stub.
        System.setProperty("sampgo.directory.internet", directory.internetUrl());
        System.setProperty("sampgo.directory.hosted", directory.hostedUrl());
    }

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable stand : stands) stand.close();
        System.clearProperty("sampgo.directory.internet");
        System.clearProperty("sampgo.directory.hosted");
    }

    private static String row(int port, String name, int players, String mode, boolean password, boolean omp) {
        return "{\"core\":{\"ip\":\"127.0.0.1:" + port + "\",\"hn\":\"" + name + "\",\"pc\":" + players
                + ",\"pm\":100,\"gm\":\"" + mode + "\",\"la\":\"Español\",\"pa\":" + password
                + ",\"omp\":" + omp + "},\"active\":true}";
    }

    /**
     * Opens the launcher, switches to tab 1 (servers) and waits until the server list view has
     * been inflated.
     */
    private static MainActivity openServers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectMainTab(1);
        TestSupport.waitUntil(() -> activity.findViewById(R.id.server_recycler) != null);
        return activity;
    }

    private static int rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.server_recycler);
        return list.getAdapter().getItemCount();
    }

    /**
     * Measuring and laying out at 480x4000 binds a view holder for every row. Without it,
     * findViewHolderForAdapterPosition returns null for rows that were never laid out.
     */
    private static List<String> names(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.server_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.textView6)).getText().toString());
        }
        return names;
    }

    private static String count(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.server_result_count)).getText().toString();
    }

    @Test
    public void loadsBothListsAndShowsTheCachedCopyOnTheNextStart() throws Exception {
        MainActivity activity = openServers();
        TestSupport.waitUntil(() -> count(activity).equals("4 servidores"));
        TabLayout tabs = activity.findViewById(R.id.tabLayout_servers);
        // Tab 2 holds only the hosted list, so just its single entry shows.
        tabs.getTabAt(2).select();
        TestSupport.idle();
        assertEquals(List.of("SampGo Freeroam"), names(activity));

        // With the directory stub closed the fetch fails, so the next start can only show the
        // saved copy, marked "copia local".
        directory.close();
        MainActivity next = openServers();
        TestSupport.waitUntil(() -> count(next).startsWith("4 servidores · copia local"));
        // Waits for the loading indicator to go away, so the failed refresh has ended without
        // clearing the cached rows.
        TestSupport.waitUntil(() -> !next.findViewById(R.id.server_loading).isShown());
        assertEquals(4, rows(next));
    }

    @Test
    public void rowPingAndSelectedServerDetailsComeFromTheGameServer() {
        MainActivity activity = openServers();
        TestSupport.waitUntil(() -> rows(activity) == 4);
        SAMPServerInfo server = activity.getServerList().stream()
                .filter(s -> s.getPort() == roleplay.getPort()).findFirst().get();
        // The ping becomes non-negative only once the game stub has answered.
        TestSupport.waitUntil(() -> server.getPing() >= 0);

        RecyclerView list = activity.findViewById(R.id.server_recycler);
        // Clicking a row opens the details sheet as the latest dialog.
        list.findViewHolderForAdapterPosition(names(activity).indexOf("Los Santos Vida Real")).itemView.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The count is 42/200 from the stub's reply, not 40/100 from the list row.
        TestSupport.waitUntil(() -> ((TextView) sheet.findViewById(R.id.server_online)).getText().toString().equals("42/200"));
        TextView rules = sheet.findViewById(R.id.server_rules);
        assertEquals(View.VISIBLE, rules.getVisibility());
        // Rules appear as "key: value" joined by " · ", in the order the stub sent them.
        assertEquals("version: omp 1.2.0 · weburl: lsvr.example", rules.getText().toString());
        // The list row had omp false, so this flag comes from the game server's reply.
        assertTrue(server.isUsingOpenMp());
        assertTrue(((TextView) sheet.findViewById(R.id.server_ping)).getText().toString().endsWith(" ms"));
    }

    @Test
    public void favouritesAreAddedKeptAfterARestartAndRemovedFromTheSheet() throws Exception {
        MainActivity activity = openServers();
        activity.findViewById(R.id.server_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        EditText host = add.findViewById(R.id.server_host);
        // The host has a space, so the add is refused. The field shows an error and the dialog
        // stays open.
        host.setText("mal host");
        add.findViewById(R.id.server_add).performClick();
        assertNotNull(host.getError());
        assertTrue(add.isShowing());
        // The host is kept as typed, mixed case included. After the add, the favourites tab (0) is
        // selected and the row shows host:port.
        host.setText("Mi.Servidor.com");
        ((EditText) add.findViewById(R.id.server_port_input)).setText("7778");
        add.findViewById(R.id.server_add).performClick();
        TestSupport.idle();
        assertFalse(add.isShowing());
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabLayout_servers)).getSelectedTabPosition());
        assertEquals(List.of("Mi.Servidor.com:7778"), names(activity));

        // Clearing the static loadedFor through reflection makes the next lookup read from storage
        // instead of memory, as after a restart. The lower-case lookup still matches, so host
        // matching ignores case.
        Field loaded = FavoritesInfo.class.getDeclaredField("loadedFor");
        loaded.setAccessible(true);
        loaded.set(null, null);
        assertTrue(FavoritesInfo.IsServerExists(activity, 0, 0, "mi.servidor.com", 7778, false));

        RecyclerView list = activity.findViewById(R.id.server_recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        Button favourite = sheet.findViewById(R.id.save_favorites);
        // The button text shows whether the server is a favourite. Removing it empties the
        // favourites tab and shows its empty-state title.
        assertEquals("Quitar favorito", favourite.getText().toString());
        favourite.performClick();
        assertEquals("Agregar favorito", favourite.getText().toString());
        assertEquals(0, rows(activity));
        assertEquals("Todavía no tenés favoritos",
                ((TextView) activity.findViewById(R.id.server_empty_title)).getText().toString());
    }

    @Test
    public void searchFiltersAndSortNarrowAndOrderTheList() {
        MainActivity activity = openServers();
        TestSupport.waitUntil(() -> rows(activity) == 4);
        // The default order is by name: C, L, S, Z.
        assertEquals(List.of("Carreras Callejeras", "Los Santos Vida Real", "SampGo Freeroam", "Zona de Guerra"),
                names(activity));

        ((EditText) activity.findViewById(R.id.server_search)).setText("RACING");
        assertEquals(List.of("Carreras Callejeras"), names(activity));
        ((EditText) activity.findViewById(R.id.server_search)).setText("nada parecido");
        assertEquals("No encontramos resultados",
                ((TextView) activity.findViewById(R.id.server_empty_title)).getText().toString());
        ((EditText) activity.findViewById(R.id.server_search)).setText("");

        ((CheckBox) activity.findViewById(R.id.server_filter_unpassworded)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.server_filter_nonempty)).setChecked(true);
        // No-password drops Carreras, and non-empty drops Zona (0 players) and the hosted entry,
        // which gives no player count.
        assertEquals(List.of("Los Santos Vida Real"), names(activity));
        ((CheckBox) activity.findViewById(R.id.server_filter_nonempty)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.server_filter_openmp)).setChecked(true);
        // With no-password still on, the omp filter leaves only Zona, the row listed with the omp
        // flag.
        assertEquals(List.of("Zona de Guerra"), names(activity));
        ((CheckBox) activity.findViewById(R.id.server_filter_openmp)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.server_filter_unpassworded)).setChecked(false);

        Spinner sort = activity.findViewById(R.id.server_sort);
        // Sort position 1 orders by players, highest first: Los Santos, then Carreras with 5, then
        // the two with none.
        sort.setSelection(1);
        TestSupport.idle();
        // Equal counts fall back to the endpoint: 127.0.0.1:17703 before 127.0.0.1:17704.
        assertEquals(List.of("Los Santos Vida Real", "Carreras Callejeras", "Zona de Guerra", "SampGo Freeroam"),
                names(activity));
    }
}
