/*
 * Robolectric unit tests of the server directory rules: endpoint parsing, and the internet and
 * hosted list parsers with their filters, duplicates and defaults. They also cover snapshot
 * encode/decode and its store, merging hosted over internet entries, retry and backoff, the recent
 * and last server stores, and per-server nickname profiles. The stores are used through the
 * application context, and the tests corrupt their SharedPreferences directly to check the
 * fallbacks.
 */
package com.meldarex.mobile.launcher.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.meldarex.mobile.launcher.util.SAMPServerInfo;
import com.meldarex.mobile.launcher.util.ServerEndpoint;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectoryRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fills every field, ping 80 included, so a round trip can show which fields are kept.
     */
    private static SAMPServerInfo server(String host, int port, String name) {
        SAMPServerInfo server = new SAMPServerInfo();
        server.setAddress(host);
        server.setPort(port);
        server.setServerName(name);
        server.setServerMode("Roleplay");
        server.setLanguage("Español");
        server.setCurrentPlayerCount(3);
        server.setMaxPlayerCount(50);
        server.setPing(80);
        return server;
    }

    @Test
    public void serverEndpointParsesAndRefuses() {
        // Host and port are trimmed, and the key is host:port. With no port, 7777 is used, and a
        // separate port string is trimmed. The refused cases cover an empty host, a space, a
        // slash, ports 0 and 65536, a non-numeric port and a bad embedded port, and each error
        // carries a message.
        ServerEndpoint split = ServerEndpoint.parse(" play.example.com:7778 ", "");
        assertEquals("play.example.com:7778", split.key());
        assertEquals(7777, ServerEndpoint.parse("10.0.0.5", "").getPort());
        assertEquals(8000, ServerEndpoint.parse(" host ", " 8000 ").getPort());
        assertEquals("host", ServerEndpoint.parse(" host ", "8000").getHost());
        for (String[] bad : new String[][] {{"", "7777"}, {"mal host", "7777"}, {"a/b", ""}, {"host", "0"},
                {"host", "65536"}, {"host", "siete"}, {"host:abc", ""}}) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                    () -> ServerEndpoint.parse(bad[0], bad[1]));
            assertFalse(error.getMessage().isEmpty());
        }
    }

    @Test
    public void openMpParserFiltersDeduplicatesAndSorts() throws JSONException {
        ArrayList<SAMPServerInfo> servers = OpenMpServerListParser.parse("["
                + "{\"core\":{\"ip\":\"1.1.1.1:7777\",\"hn\":\"bravo\",\"pc\":5,\"pm\":50}},"
                + "{\"core\":{\"ip\":\"1.1.1.2:7777\",\"hn\":\"Alfa\",\"pc\":5,\"pm\":50,\"omp\":true}},"
                + "{\"core\":{\"ip\":\"1.1.1.1:7777\",\"hn\":\"copia\",\"pc\":90}},"
                + "{\"core\":{\"ip\":\"1.1.1.3:7777\",\"pc\":20000},\"ru\":{\"allowed_clients\":\"0.3.7,0.3.DL\"}},"
                + "{\"core\":{\"ip\":\"1.1.1.4:7777\"},\"ru\":{\"allowed_clients\":\"0.3.DL\"}},"
                + "{\"core\":{\"ip\":\"1.1.1.5:7777\"},\"active\":false},"
                + "{\"core\":{\"ip\":\"mal host:7777\"}}, 3, {}]");
        assertEquals(3, servers.size());
        assertEquals("1.1.1.3:7777", servers.get(0).getServerName());
        assertEquals(10_000, servers.get(0).getCurrentPlayerCount());
        assertEquals("Alfa", servers.get(1).getServerName());
        assertTrue(servers.get(1).isUsingOpenMp());
        // An entry without omp gets the OFFICIAL type.
        assertEquals("bravo", servers.get(2).getServerName());
        assertEquals(SAMPServerInfo.Official.OFFICIAL, servers.get(2).getType());
        // Blank input and a top-level object are both refused.
        assertThrows(JSONException.class, () -> OpenMpServerListParser.parse(" "));
        assertThrows(JSONException.class, () -> OpenMpServerListParser.parse("{}"));
    }

    @Test
    public void hostedParserChecksTheContractAndKeepsOrder() throws JSONException {
        // The blank-named b.example gets its endpoint as name, 7777 as port and "SA-MP" as mode.
        // Its repeat and the empty host are dropped. The order stays as listed, and Alfa keeps id
        // 1.
        ArrayList<SAMPServerInfo> servers = HostedServerListParser.parse("{\"version\":1,\"status\":\"ok\","
                + "\"servers\":[{\"host\":\"b.example\",\"name\":\"  \"},{\"host\":\"a.example\",\"port\":7778,"
                + "\"name\":\"Alfa\",\"mode\":\"DM\"},{\"host\":\"b.example\",\"port\":7777},{\"host\":\"\"}]}");
        assertEquals(2, servers.size());
        assertEquals("b.example:7777", servers.get(0).getServerName());
        assertEquals("SA-MP", servers.get(0).getServerMode());
        assertEquals(1, servers.get(1).getId());
        assertEquals(SAMPServerInfo.Official.HOSTED, servers.get(1).getType());
        // The version must be 1, the status must be ok, and servers must be present.
        assertThrows(JSONException.class, () -> HostedServerListParser.parse("{\"version\":2,\"status\":\"ok\",\"servers\":[]}"));
        assertThrows(JSONException.class, () -> HostedServerListParser.parse("{\"version\":1,\"status\":\"error\",\"servers\":[]}"));
        assertThrows(JSONException.class, () -> HostedServerListParser.parse("{\"version\":1,\"status\":\"ok\"}"));
    }

    @Test
    public void snapshotRoundTripsAndRefusesForeignOrFutureFiles() throws JSONException {
        // The bad host is dropped on the round trip. Ping goes back to -1 and status to OFFLINE,
        // the type follows the source, and password and omp are kept.
        ArrayList<SAMPServerInfo> servers = new ArrayList<>(List.of(server("a.example", 7777, "Alfa"),
                server("mal host", 7777, "Malo")));
        servers.get(0).setHasPassword(true);
        servers.get(0).setUsingOpenMp(true);
        long now = System.currentTimeMillis();
        String json = ServerDirectorySnapshot.encode(ServerDirectorySnapshot.SOURCE_HOSTED, now, servers);
        ServerDirectorySnapshot decoded = ServerDirectorySnapshot.decode(ServerDirectorySnapshot.SOURCE_HOSTED, json);
        assertEquals(now, decoded.timestamp);
        assertEquals(1, decoded.servers.size());
        SAMPServerInfo back = decoded.servers.get(0);
        assertEquals("Alfa", back.getServerName());
        assertEquals(-1, back.getPing());
        assertTrue(back.getHasPassword() && back.isUsingOpenMp());
        assertEquals(SAMPServerInfo.Status.OFFLINE, back.getServerStatus());
        assertEquals(SAMPServerInfo.Official.HOSTED, back.getType());

        // A snapshot decodes only under its own source. One stamped two minutes ahead is refused,
        // and an unknown source name fails on encode.
        assertThrows(JSONException.class, () -> ServerDirectorySnapshot.decode(ServerDirectorySnapshot.SOURCE_INTERNET, json));
        String future = ServerDirectorySnapshot.encode(ServerDirectorySnapshot.SOURCE_HOSTED, now + 120_000, servers);
        assertThrows(JSONException.class, () -> ServerDirectorySnapshot.decode(ServerDirectorySnapshot.SOURCE_HOSTED, future));
        assertThrows(JSONException.class, () -> ServerDirectorySnapshot.encode("otra", now, servers));

        // Each source is saved on its own, so the hosted source, never saved here, loads as null.
        ServerDirectorySnapshotStore store = new ServerDirectorySnapshotStore(context);
        store.save(ServerDirectorySnapshot.SOURCE_INTERNET, servers, now);
        assertEquals("Alfa", store.load(ServerDirectorySnapshot.SOURCE_INTERNET).servers.get(0).getServerName());
        assertNull(store.load(ServerDirectorySnapshot.SOURCE_HOSTED));
    }

    @Test
    public void mergeLetsHostedEntriesReplaceInternetOnes() {
        // A.example and a.example count as the same endpoint, so the hosted entry replaces the
        // internet one and ends up after the remaining entry.
        SAMPServerInfo internet = server("A.example", 7777, "Internet");
        SAMPServerInfo other = server("b.example", 7777, "Otro");
        SAMPServerInfo hosted = server("a.example", 7777, "Hosted");
        ArrayList<SAMPServerInfo> merged = ServerDirectoryRepository.merge(
                new ArrayList<>(List.of(internet, other)), new ArrayList<>(List.of(hosted)));
        assertEquals(List.of(other, hosted), merged);
    }

    @Test
    public void retryPolicyRetriesNetworkAndServerErrorsWithCappedBackoff() {
        // Retries on a network failure (null status), 503 and 429 at attempts 1 and 2, but not on
        // 404 or at attempt 3. The delay is 500 ms at attempt 1 and 2000 at 3, capped at 3000 at
        // 9. The second argument shifts it: 1200 for attempt 2 with 50, and 400 for attempt 0 with
        // -20.
        assertTrue(DirectoryRetryPolicy.shouldRetry(1, null));
        assertTrue(DirectoryRetryPolicy.shouldRetry(2, 503));
        assertTrue(DirectoryRetryPolicy.shouldRetry(1, 429));
        assertFalse(DirectoryRetryPolicy.shouldRetry(1, 404));
        assertFalse(DirectoryRetryPolicy.shouldRetry(3, 500));
        assertEquals(500, DirectoryRetryPolicy.delayMs(1, 0));
        assertEquals(2000, DirectoryRetryPolicy.delayMs(3, 0));
        assertEquals(3000, DirectoryRetryPolicy.delayMs(9, 0));
        assertEquals(1200, DirectoryRetryPolicy.delayMs(2, 50));
        assertEquals(400, DirectoryRetryPolicy.delayMs(0, -20));
    }

    @Test
    public void recentAndLastServerStoresKeepTheNewestFirst() {
        assertNull(LastServerStore.load(context));
        // Twelve saves then a repeat of 7005 with an upper-case host. The list keeps 10, newest
        // first, and the repeat moves to the front once. The bad host is ignored, and the last
        // server comes back as CUSTOM.
        for (int port = 7001; port <= 7012; port++) LastServerStore.save(context, server("h.example", port, "S" + port));
        LastServerStore.save(context, server("H.EXAMPLE", 7005, "Otra vez"));
        RecentServerStore.save(context, server("mal host", 7777, "Malo"));
        ArrayList<SAMPServerInfo> recent = RecentServerStore.loadAll(context);
        assertEquals(10, recent.size());
        assertEquals("Otra vez", recent.get(0).getServerName());
        assertEquals(7012, recent.get(1).getPort());
        assertEquals(1, recent.stream().filter(s -> s.getPort() == 7005).count());
        assertEquals(SAMPServerInfo.Official.CUSTOM, LastServerStore.load(context).getType());

        // With the recent list corrupted, the last server still loads from somewhere else, and
        // comes back ONLINE.
        context.getSharedPreferences("sampgo_recent_servers_v1", Context.MODE_PRIVATE).edit()
                .putString("servers", "{roto").commit();
        SAMPServerInfo legacy = LastServerStore.load(context);
        assertEquals("H.EXAMPLE", legacy.getAddress());
        assertEquals(7005, legacy.getPort());
        assertEquals(SAMPServerInfo.Status.ONLINE, legacy.getServerStatus());
        assertTrue(RecentServerStore.decode(null).isEmpty());
    }

    @Test
    public void profileStoreKeepsOneValidNicknamePerServer() {
        // The default is used when nothing is stored, and an invalid name is refused. The host is
        // matched trimmed and ignoring case, and each port has its own profile. After 130 saves
        // only 128 are kept, and a corrupt store gives the default and refuses saves.
        SAMPServerInfo server = server(" Host.Example ", 7777, "S");
        assertEquals("Por_Defecto", ServerProfileStore.nickname(context, server, "Por_Defecto"));
        assertFalse(ServerProfileStore.save(context, server, "no valido!"));
        assertTrue(ServerProfileStore.save(context, server, "Carl_Johnson"));
        assertEquals("Carl_Johnson", ServerProfileStore.nickname(context, server("host.example", 7777, "S"), "x"));
        assertEquals("x", ServerProfileStore.nickname(context, server("host.example", 7778, "S"), "x"));
        for (int port = 1; port <= 130; port++) ServerProfileStore.save(context, server("h", port, "S"), "Nombre_Uno");
        String stored = context.getSharedPreferences("sampgo_server_profiles_v1", Context.MODE_PRIVATE)
                .getString("profiles", "{}");
        assertEquals(128, stored.split("\"endpoint\"").length - 1);

        context.getSharedPreferences("sampgo_server_profiles_v1", Context.MODE_PRIVATE).edit()
                .putString("profiles", "{roto").commit();
        assertEquals("x", ServerProfileStore.nickname(context, server, "x"));
        assertFalse(ServerProfileStore.save(context, server, "Carl_Johnson"));
    }
}
