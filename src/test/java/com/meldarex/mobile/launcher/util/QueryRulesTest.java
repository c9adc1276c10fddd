/*
 * Tests for the SA-MP UDP query client and for the governor that decides when the launcher may
 * send a query. The first test runs SampQueryAPI against a local GameServerStub, then against a
 * socket that echoes a changed header, then against a port that gets no reply, to cover success, a
 * rejected reply and close() ending a wait. The second test drives LauncherQueryGovernor with
 * explicit timestamps, so cooldowns, freshness and the per-window budget are checked without real
 * waiting.
 */
package com.meldarex.mobile.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldarex.stubs.GameServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QueryRulesTest {
    @Test
    public void queryApiReadsInfoRulesAndPingAndGivesUpOnSilence() throws Exception {
        Map<String, String> rules = new LinkedHashMap<>();
        rules.put("weburl", "ejemplo.com");
        rules.put("version", "0.3.7-R2");
        // Port 0 lets the stub take any free port; getPort below reads back the one it got.
        try (GameServerStub server = new GameServerStub(0, "Ñandú RP", "Roleplay", "Español", 7, 64, true, rules)) {
            SampQueryAPI api = new SampQueryAPI("localhost", server.getPort());
            // queryInfo returns strings in this order: password flag as "1", players, max players,
            // name, mode, language.
            assertEquals(List.of("1", "7", "64", "Ñandú RP", "Roleplay", "Español"),
                    Arrays.asList(api.queryInfo()));
            assertEquals(rules, api.queryRules());
            // The rules keep the server's order, weburl before version, not a sorted order.
            assertEquals(List.of("weburl", "version"), new ArrayList<>(api.queryRules().keySet()));
            assertTrue(api.ping() >= 0);
        }

        // A peer that answers with another header is ignored until the timeout.
        try (DatagramSocket liar = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try {
                    byte[] buffer = new byte[64];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    liar.receive(packet);
                    // Changing one byte of the echoed request makes the reply differ from what the
                    // client expects, so it discards the packet and queryInfo ends with null after
                    // its timeout.
                    buffer[10] = 'x';
                    liar.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
                } catch (Exception ignored) {
                    // closed
                }
            });
            echo.start();
            SampQueryAPI api = new SampQueryAPI("127.0.0.1", liar.getLocalPort());
            assertNull(api.queryInfo());
        }

        // The ping gets no reply here, so without the close below it would wait for its full
        // timeout.
        SampQueryAPI silent = new SampQueryAPI("127.0.0.1", 9);
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                // unused
            }
            silent.close();
        }).start();
        long started = System.currentTimeMillis();
        assertEquals(-1, silent.ping());
        // close() from another thread after about 100 ms ends the pending ping with -1 well within
        // 1.2 seconds.
        assertTrue("close() ends the wait", System.currentTimeMillis() - started < 1_200);
    }

    @Test
    public void governorAllowsOneQueryPerKeyWithCooldownFreshnessAndBudgets() {
        LauncherQueryGovernor governor = new LauncherQueryGovernor();
        long now = 1_000_000L;
        assertTrue(governor.tryAcquire("a:1", LauncherQueryGovernor.Type.PING, now, false));
        // A second request for the same key and type is refused while the first is still held,
        // even in the foreground.
        assertFalse("one in flight per key", governor.tryAcquire("a:1", LauncherQueryGovernor.Type.PING, now, true));
        long lease = governor.lease("a:1", LauncherQueryGovernor.Type.PING);
        // A completion carrying a lease other than the current one is ignored, so a late answer
        // from a replaced query cannot end the newer one.
        assertFalse(governor.completeIfCurrent("a:1", LauncherQueryGovernor.Type.PING, lease + 1, true, false, now));
        assertTrue(governor.completeIfCurrent("a:1", LauncherQueryGovernor.Type.PING, lease, true, false, now));
        // After a successful ping the key stays fresh: 20 s later a new ping is refused, 30 s
        // later it is allowed.
        assertFalse("fresh answer", governor.tryAcquire("a:1", LauncherQueryGovernor.Type.PING, now + 20_000, true));
        assertTrue(governor.tryAcquire("a:1", LauncherQueryGovernor.Type.PING, now + 30_000, true));

        assertTrue(governor.tryAcquire("b:1", LauncherQueryGovernor.Type.INFO, now, true));
        // A failed query marked as a timeout blocks the key for a cooldown: refused 5 s later,
        // allowed 10 s later, and the timeout counter rises to 1.
        governor.complete("b:1", LauncherQueryGovernor.Type.INFO, false, true, now);
        assertFalse("failure cooldown", governor.tryAcquire("b:1", LauncherQueryGovernor.Type.INFO, now + 5_000, true));
        assertTrue(governor.tryAcquire("b:1", LauncherQueryGovernor.Type.INFO, now + 10_000, true));
        assertEquals(1, governor.getTimeoutCount());

        LauncherQueryGovernor busy = new LauncherQueryGovernor();
        for (int i = 0; i < 3; i++) assertTrue(busy.tryAcquire("bg" + i, LauncherQueryGovernor.Type.PING, now, false));
        // Three background queries are allowed at once; a fourth is refused.
        assertFalse("background cap", busy.tryAcquire("bg3", LauncherQueryGovernor.Type.PING, now, false));
        assertTrue(busy.cancelBackground("bg0", LauncherQueryGovernor.Type.PING));
        // Cancelling a background query frees both its key and its background slot.
        assertTrue("a cancelled ping may run again", busy.tryAcquire("bg0", LauncherQueryGovernor.Type.PING, now, false));
        for (int i = 0; i < 3; i++) assertTrue(busy.tryAcquire("fg" + i, LauncherQueryGovernor.Type.RULES, now, true));
        // Three background and three foreground queries are held, so a seventh query is refused by
        // the total cap.
        assertFalse("total cap", busy.tryAcquire("fg3", LauncherQueryGovernor.Type.RULES, now, true));
        busy.cancelAll();
        assertEquals(0, busy.pendingCount());

        LauncherQueryGovernor budget = new LauncherQueryGovernor();
        for (int i = 0; i < 30; i++) {
            assertTrue(budget.tryAcquire("k" + i, LauncherQueryGovernor.Type.PING, now, true));
            budget.complete("k" + i, LauncherQueryGovernor.Type.PING, true, false, now);
        }
        // Thirty queries started and completed at the same moment use up the budget of one window;
        // 60 s later a new window allows the thirty-first.
        assertFalse("window budget", budget.tryAcquire("k30", LauncherQueryGovernor.Type.PING, now, true));
        assertTrue("a new window", budget.tryAcquire("k30", LauncherQueryGovernor.Type.PING, now + 60_000, true));
        // A null key is refused instead of being counted.
        assertFalse(budget.tryAcquire(null, LauncherQueryGovernor.Type.PING, now, true));
    }
}
