/*
 * Robolectric tests of the game data updater against a local content stub that serves a manifest
 * and files from a temporary folder. A run fetches only files that are missing or wrong and leaves
 * out the transparent button pack when it is not wanted. The launcher can then start a game. A
 * manifest missing a required path is refused with a retry, and a file whose hash or size differs
 * from its entry is not installed and leaves no staging file. The last test checks pack selection
 * and DataStorage's path, completeness and commit rules directly.
 */
package com.meldarex.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.TestSupport;
import com.meldarex.mobile.launcher.data.DataStorage;
import com.meldarex.mobile.launcher.data.FilesData;
import com.meldarex.mobile.launcher.util.GameDataPreflight;
import com.meldarex.mobile.launcher.util.MobileButtonStyle;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;
import com.meldarex.stubs.ContentServerStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * The four files of the transparent button pack. They are seeded in the source so a run can
     * prove it skips them, and reused to build manifests.
     */
    private static final String[] PACK = {"buttonpacks/transparent/mobile.dxt.tmb", "buttonpacks/transparent/mobile.dxt.dat",
            "buttonpacks/transparent/mobile.dxt.toc", "buttonpacks/transparent/mobile.txt"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The stub serves files from this folder. Each one holds "contenido de " plus its path, so a
     * downloaded copy can be compared by content.
     */
    private File gameData;
    private ContentServerStub content;
    /**
     * Only the mismatch test starts this server, so tearDown stops it only when it is set.
     */
    private HttpServer manifestServer;

    @Before
    public void setUp() throws Exception {
        gameData = folder.newFolder("gamedata");
        for (String path : GameDataPreflight.requiredManifestPaths()) {
            TestSupport.write(new File(gameData, path), "contenido de " + path);
        }
        // An extra, non-required file. It must be downloaded and its staging .part removed.
        TestSupport.write(new File(gameData, "Text/american.dxt"), "texto");
        for (String path : PACK) TestSupport.write(new File(gameData, path), "botón " + path);
        content = new ContentServerStub(0, null, gameData);
        // Robolectric's StatFs reports no free space until told otherwise.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        // Points the updater's manifest lookup at the stub. tearDown clears it.
        System.setProperty("sampgo.content.url", content.manifestUrl());
    }

    @After
    public void tearDown() {
        content.close();
        if (manifestServer != null) manifestServer.stop(0);
        System.clearProperty("sampgo.content.url");
    }

    /**
     * Starts the updater in GameDataUpdate mode and waits until it finishes (success) or shows the
     * positive button (failure with retry).
     */
    private static UpdateActivity runUpdate() {
        Intent intent = new Intent().putExtra("mode", UpdateActivity.UpdateMode.GameDataUpdate.name());
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        TestSupport.waitUntil(() -> activity.isFinishing() || activity.findViewById(R.id.button_positive).isShown());
        return activity;
    }

    private static String status(UpdateActivity activity) {
        return ((TextView) activity.findViewById(R.id.installation_text)).getText().toString();
    }

    @Test
    public void updateFetchesOnlyTheMissingFilesAndThenTheLaunchGoesThrough() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        File root = launcher.getExternalFilesDir(null);
        // The first required file already matches the source and gets a marked mtime. The second
        // is written short with "cortado". Together they make the data not ready before the run.
        String kept = GameDataPreflight.requiredManifestPaths().get(0);
        TestSupport.write(new File(root, kept), "contenido de " + kept);
        new File(root, kept).setLastModified(1_000_000L);
        String partial = GameDataPreflight.requiredManifestPaths().get(1);
        TestSupport.write(new File(root, partial), "cortado");
        assertFalse(GameDataPreflight.inspect(launcher).isReady());

        UpdateActivity update = runUpdate();
        assertTrue(status(update), update.isFinishing());
        // On success the updater opens the launcher again and finishes.
        Intent back = shadowOf(update).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The unchanged mtime shows the file that already matched was not downloaded again.
        assertEquals(1_000_000L, new File(root, kept).lastModified());
        assertEquals("contenido de " + partial, TestSupport.read(new File(root, partial)));
        // This update mode does not want the button pack, so nothing is written under buttonpacks.
        assertFalse("the button pack is not wanted", new File(root, "buttonpacks").exists());
        assertFalse(new File(root, DataStorage.STAGING_DIRECTORY + "/Text/american.dxt.part").exists());
        assertTrue(GameDataPreflight.inspect(launcher).isReady());

        SAMPServerInfo server = new SAMPServerInfo();
        server.setAddress("127.0.0.1");
        server.setPort(7777);
        assertTrue(launcher.connectToServer(server, "", "Carl_Johnson"));
    }

    @Test
    public void aManifestWithoutRequiredDataIsRefusedWithARetry() throws Exception {
        // Deleting a required path from the source leaves it out of the manifest. The run stops
        // with "falta" plus that path, and the activity stays open for a retry.
        String required = GameDataPreflight.requiredManifestPaths().get(5);
        assertTrue(new File(gameData, required).delete());
        UpdateActivity update = runUpdate();
        assertFalse(update.isFinishing());
        assertTrue(status(update), status(update).contains("falta " + required));

        TestSupport.write(new File(gameData, required), "vuelve");
        // With the file back, Retry makes the next run succeed and finish.
        update.findViewById(R.id.button_positive).performClick();
        TestSupport.waitUntil(update::isFinishing);
    }

    @Test
    public void aFileThatDoesNotMatchItsManifestEntryIsNotInstalled() throws Exception {
        // Builds the manifest by hand with real sizes and empty hashes. Only the tampered path
        // gets a 64-character hash its content cannot match. american.dxt is listed as 99 bytes,
        // but its content "texto" is 5 bytes.
        String tampered = GameDataPreflight.requiredManifestPaths().get(2);
        List<String> entries = new ArrayList<>();
        for (String path : GameDataPreflight.requiredManifestPaths()) {
            long size = new File(gameData, path).length();
            String hash = path.equals(tampered) ? "0".repeat(64) : "";
            entries.add("{\"name\":\"" + new File(path).getName() + "\",\"size\":" + size + ",\"path\":\"" + path
                    + "\",\"url\":\"" + content.baseUrl() + "/gamedata/files/" + path + "\",\"sha256\":\"" + hash + "\"}");
        }
        entries.add("{\"name\":\"american.dxt\",\"size\":99,\"path\":\"Text/american.dxt\",\"url\":\""
                + content.baseUrl() + "/gamedata/files/Text/american.dxt\"}");
        // The handler reads the body at each request, so the test can swap the manifest between
        // attempts.
        AtomicReference<String> body = new AtomicReference<>("[" + String.join(",", entries) + "]");
        manifestServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        manifestServer.createContext("/manifest.json", exchange -> {
            byte[] manifest = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, manifest.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(manifest);
            }
        });
        manifestServer.start();
        // Only the manifest comes from this server. Its file URLs still point at the content stub.
        System.setProperty("sampgo.content.url",
                "http://127.0.0.1:" + manifestServer.getAddress().getPort() + "/manifest.json");

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        File root = launcher.getExternalFilesDir(null);
        UpdateActivity update = runUpdate();
        assertTrue(status(update), status(update).contains(tampered + " no coincide"));
        // A file that fails its check is neither installed nor left as a .part in staging.
        assertFalse(new File(root, tampered).exists());
        assertFalse(new File(root, DataStorage.STAGING_DIRECTORY + "/" + tampered + ".part").exists());

        // Dropping the hash clears the tampered entry for the retry, but american.dxt still fails
        // on size, so the Retry button stays.
        body.set(body.get().replace("0".repeat(64), ""));
        update.findViewById(R.id.button_positive).performClick();
        // The button is already showing from the first failure, so the wait also needs the status
        // to stop naming the tampered file.
        TestSupport.waitUntil(() -> update.findViewById(R.id.button_positive).isShown() && !status(update).contains(tampered));
        assertTrue("a wrong size fails too", status(update).contains("Text/american.dxt no coincide"));
        assertEquals(View.VISIBLE, update.findViewById(R.id.button_positive).getVisibility());
    }

    @Test
    public void manifestSelectionAndDataPathsFollowTheirRules() throws Exception {
        List<FilesData> manifest = new ArrayList<>();
        // Every required path at size 1. Asking for the pack with none listed throws an error that
        // names the transparent pack.
        for (String path : GameDataPreflight.requiredManifestPaths()) manifest.add(new FilesData("f", 1, path, "u"));
        IOException noPack = assertThrows(IOException.class, () -> UpdateActivity.selectFiles(manifest, true));
        assertTrue(noPack.getMessage().contains("paquete transparente"));
        // The pack paths are added in upper case and are still accepted, so pack matching ignores
        // case. Without the pack, its four entries are dropped.
        for (String path : PACK) manifest.add(new FilesData("f", 1, path.toUpperCase(), "u"));
        assertEquals(manifest.size(), UpdateActivity.selectFiles(manifest, true).size());
        assertEquals(manifest.size() - 4, UpdateActivity.selectFiles(manifest, false).size());
        // null counts as having none of the pack, so all four paths are missing.
        assertTrue(MobileButtonStyle.findMissingTransparentPaths(null).size() == 4);

        File root = folder.newFolder("root");
        // Backslashes act as separators, and the result sits under the canonical root. The staging
        // path goes under .download-staging with a .part suffix.
        assertEquals(new File(root.getCanonicalFile(), "Text/a.dxt"), DataStorage.resolveFinal(root, "Text\\a.dxt"));
        assertEquals(new File(root.getCanonicalFile(), ".download-staging/Text/a.dxt.part"),
                DataStorage.resolveStaging(root, "Text/a.dxt"));
        // Empty, blank, absolute and parent-escaping paths all throw.
        for (String bad : new String[] {"", "  ", "/etc/passwd", "a/../../fuera", "..\\fuera"}) {
            assertThrows(bad, IOException.class, () -> DataStorage.resolveFinal(root, bad));
        }
        File staged = new File(root, "staged");
        TestSupport.write(staged, "abc");
        // Size 3 matches "abc". The hash, with spaces around it and in upper case, is still
        // accepted, so it is trimmed and compared ignoring case.
        FilesData exact = new FilesData("a", 3, "a", "u",
                " BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD ");
        assertTrue(DataStorage.isComplete(staged, exact));
        assertFalse(DataStorage.isComplete(staged, new FilesData("a", 4, "a", "u")));
        // A hash that does not match makes the commit throw. A matching commit creates the x
        // folder, moves the content and removes the staged file.
        assertThrows(IOException.class, () -> DataStorage.commitVerified(staged,
                new File(root, "x/final"), new FilesData("a", 3, "a", "u", "0".repeat(64))));
        DataStorage.commitVerified(staged, new File(root, "x/final"), exact);
        assertEquals("abc", TestSupport.read(new File(root, "x/final")));
        assertFalse(staged.exists());
    }
}
