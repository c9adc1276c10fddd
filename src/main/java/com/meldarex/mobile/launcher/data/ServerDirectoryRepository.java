/*
 * Loads the server browser list from two remote sources, an internet list and a hosted list, and
 * reports it through a Callback, showing disk-cached copies first. refresh reads both snapshots on
 * the single background executor, posts their merge to the main thread as stale, then starts one
 * Volley request per source. Each response is size-checked, then parsed and saved back to disk on
 * the executor, and its result returns to the main thread through completeSource. A per-load
 * LoadState collects both outcomes, and the generation counter lets cancel turn every step still
 * queued from an older load into a no-op.
 */
package com.meldarex.mobile.launcher.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.meldarex.mobile.launcher.util.SAMPServerInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServerDirectoryRepository {

    private static final String INTERNET_LIST_URL =
        "https://api.open.mp/servers/full";
    private static final int INTERNET_TIMEOUT_MS = 12_000;
    private static final int HOSTED_TIMEOUT_MS = 8_000;
    /**
     * Response size caps in characters; a longer body counts as a failed source and is never
     * handed to the parser.
     */
    private static final int MAX_INTERNET_RESPONSE_CHARS = 2_500_000;
    private static final int MAX_HOSTED_RESPONSE_CHARS = 250_000;

    /**
     * onLoaded can fire several times in one refresh: once for a non-empty cache, once per source
     * that parses into a non-empty merge, and once at the end if nothing fresh went out or the
     * merge is empty. stale stays true while either source lacks fresh data. onError ends a load
     * where both sources failed, or where the internet source failed and the merge is empty.
     */
    public interface Callback {
        void onLoaded(ArrayList<SAMPServerInfo> servers, boolean stale,
                      long updatedAt);
        void onError(String message);
    }

    private interface Parser {
        ArrayList<SAMPServerInfo> parse(String response) throws Exception;
    }

    /**
     * Progress of one network load, shared by both sources' callbacks. The lists start as the
     * cached copies and are replaced only when a source parses.
     */
    private static final class LoadState {
        ArrayList<SAMPServerInfo> internet;
        ArrayList<SAMPServerInfo> hosted;
        boolean internetDone, hostedDone;
        boolean internetFresh, hostedFresh;
        boolean internetFailed, hostedFailed;
        boolean publishedFresh;

        /**
         * Fresh flags start false, so the first source to succeed always publishes with stale set;
         * only when both have parsed does this become false.
         */
        boolean hasStaleOrUnavailable() {
            return !internetFresh || !hostedFresh;
        }
    }

    private final RequestQueue requestQueue;
    private final ServerDirectorySnapshotStore snapshotStore;
    private final ExecutorService parserExecutor =
        Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random jitter = new Random();
    /**
     * Only cancel bumps this. Each load captures it, and every later step compares against it, so
     * work from a cancelled load stops at its next check.
     */
    private int generation;
    private Request<?> internetInFlight;
    private Request<?> hostedInFlight;
    /**
     * While set, refresh returns at once and never calls its callback. It is cleared when both
     * sources finish or on cancel.
     */
    private boolean loading;

    public ServerDirectoryRepository(Context context) {
        // Only the application context is kept, so the queue and the store do not hold the
        // caller's context.
        Context app = context.getApplicationContext();
        this.requestQueue = Volley.newRequestQueue(app);
        this.snapshotStore = new ServerDirectorySnapshotStore(app);
    }

    public void refresh(Callback callback) {
        if (loading) return;
        loading = true;
        int requestGeneration = generation;
        // Disk reads run on the executor, off the main thread, and their results come back through
        // mainHandler.post.
        parserExecutor.execute(() -> {
            ServerDirectorySnapshot internet =
                snapshotStore.load(ServerDirectorySnapshot.SOURCE_INTERNET);
            ServerDirectorySnapshot hosted =
                snapshotStore.load(ServerDirectorySnapshot.SOURCE_HOSTED);
            ArrayList<SAMPServerInfo> cached =
                merge(internet == null ? null : internet.servers,
                      hosted == null ? null : hosted.servers);
            long cachedAt = newestTimestamp(internet, hosted);
            mainHandler.post(() -> {
                // A cancel during the disk read changes generation, so nothing is delivered and no
                // requests start.
                if (requestGeneration != generation) return;
                // An empty cache publishes nothing, so the caller sees no list until a source
                // answers. A shown cache carries the newer of the two snapshot times.
                if (!cached.isEmpty()) {
                    callback.onLoaded(cached, true, cachedAt);
                }
                // The unmerged cached lists are passed on, so a source that fails later still
                // contributes its last saved entries to the merge.
                beginNetworkLoad(requestGeneration,
                                 callback,
                                 internet == null ? null : internet.servers,
                                 hosted == null ? null : hosted.servers);
            });
        });
    }

    private void beginNetworkLoad(int requestGeneration, Callback callback,
                                  ArrayList<SAMPServerInfo> cachedInternet,
                                  ArrayList<SAMPServerInfo> cachedHosted) {
        if (requestGeneration != generation) return;
        LoadState state = new LoadState();
        state.internet = cachedInternet;
        state.hosted = cachedHosted;
        requestSource(state, true, 1, requestGeneration, callback);
        requestSource(state, false, 1, requestGeneration, callback);
    }

    private void requestSource(LoadState state, boolean internet, int attempt,
                               int requestGeneration, Callback callback) {
        // The URL, timeout, size cap, snapshot name and parser all follow the internet flag. A
        // system property, when set, replaces the built-in URL for that source.
        String url = internet
            ? System.getProperty("sampgo.directory.internet", INTERNET_LIST_URL)
            : System.getProperty("sampgo.directory.hosted", "https://directory.example/api/hosted");
        int timeout = internet ? INTERNET_TIMEOUT_MS : HOSTED_TIMEOUT_MS;
        int maxResponseChars = internet
            ? MAX_INTERNET_RESPONSE_CHARS
            : MAX_HOSTED_RESPONSE_CHARS;
        String source = internet
            ? ServerDirectorySnapshot.SOURCE_INTERNET
            : ServerDirectorySnapshot.SOURCE_HOSTED;
        Parser parser = internet
            ? OpenMpServerListParser::parse
            : HostedServerListParser::parse;
        StringRequest request = new StringRequest(
            Request.Method.GET,
            url,
            response -> {
                // Volley delivers listener callbacks on the main thread by default; responses that
                // land after a cancel are dropped here.
                if (requestGeneration != generation) return;
                // A null or oversized body fails the source at once, with no retry and no parse.
                if (response == null || response.length() > maxResponseChars) {
                    completeSource(state, internet, null, true,
                                   requestGeneration, callback);
                    return;
                }
                // The executor is single-threaded, so parsing and saving never overlap with each
                // other or with the disk reads in refresh.
                parserExecutor.execute(() -> {
                    ArrayList<SAMPServerInfo> parsed = null;
                    try {
                        // If parse throws, parsed stays null and nothing is saved, so the source
                        // completes as failed. A good parse is written to disk, stamped with the
                        // current time, before it is shown.
                        parsed = parser.parse(response);
                        snapshotStore.save(source, parsed,
                                           System.currentTimeMillis());
                    } catch (Exception ignored) {}
                    ArrayList<SAMPServerInfo> finalParsed = parsed;
                    mainHandler.post(() -> {
                        if (requestGeneration != generation) return;
                        completeSource(state, internet, finalParsed,
                                       finalParsed == null,
                                       requestGeneration, callback);
                    });
                });
            },
            error -> handleFailure(state, internet, attempt, requestGeneration,
                                   callback, error));
        request.setShouldCache(false);
        // Retries are handled by DirectoryRetryPolicy, not by Volley.
        request.setRetryPolicy(new DefaultRetryPolicy(
            timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Kept so cancel can abort it; a retry overwrites it with the new request, and
        // completeSource clears it.
        if (internet) internetInFlight = request;
        else hostedInFlight = request;
        requestQueue.add(request);
    }

    private void handleFailure(LoadState state, boolean internet, int attempt,
                               int requestGeneration, Callback callback,
                               VolleyError error) {
        if (requestGeneration != generation) return;
        // Status stays null when the error carries no HTTP response, and the retry policy decides
        // with that null.
        Integer status = error != null && error.networkResponse != null
            ? error.networkResponse.statusCode : null;
        if (DirectoryRetryPolicy.shouldRetry(attempt, status)) {
            // nextInt(41) - 20 yields a jitter from -20 to 20 inclusive, so repeated failures at
            // the same attempt number get slightly different delays.
            long delay = DirectoryRetryPolicy.delayMs(
                attempt, jitter.nextInt(41) - 20);
            // The retry is posted on mainHandler, so cancel's removeCallbacksAndMessages drops one
            // still waiting. It reuses the same LoadState and counts the attempt up by one.
            mainHandler.postDelayed(
                () -> requestSource(state, internet, attempt + 1,
                                    requestGeneration, callback),
                delay);
            return;
        }
        // No retry is allowed, so the source completes as failed and keeps its cached list.
        completeSource(state, internet, null, true,
                       requestGeneration, callback);
    }

    /**
     * Records one source's outcome and decides what to publish. For example, internet parses first
     * and publishes a partial merge marked stale, because hosted is not yet fresh. If hosted then
     * fails, neither error branch applies and publishedFresh is already true, so no further
     * callback fires.
     */
    private void completeSource(LoadState state, boolean internet,
                                ArrayList<SAMPServerInfo> parsed,
                                boolean sourceFailed,
                                int requestGeneration, Callback callback) {
        if (requestGeneration != generation) return;
        if (internet) {
            state.internetDone = true;
            state.internetFailed = sourceFailed;
            // A failed source keeps the cached list seeded in beginNetworkLoad, so its entries
            // stay in every later merge.
            if (parsed != null) state.internet = parsed;
            state.internetFresh = !sourceFailed && parsed != null;
            internetInFlight = null;
        } else {
            state.hostedDone = true;
            state.hostedFailed = sourceFailed;
            if (parsed != null) state.hosted = parsed;
            state.hostedFresh = !sourceFailed && parsed != null;
            hostedInFlight = null;
        }
        // Each successful source publishes at once, without waiting for the other. An empty merge
        // is not published here.
        if (!sourceFailed && parsed != null) {
            ArrayList<SAMPServerInfo> partial =
                merge(state.internet, state.hosted);
            if (!partial.isEmpty()) {
                state.publishedFresh = true;
                callback.onLoaded(partial, state.hasStaleOrUnavailable(),
                                  System.currentTimeMillis());
            }
        }
        // Only the second source to finish gets past this point and ends the load.
        if (!state.internetDone || !state.hostedDone) return;
        loading = false;
        ArrayList<SAMPServerInfo> merged =
            merge(state.internet, state.hosted);
        // Both sources failed. Any non-empty cache was already published as stale by refresh, so
        // only the error is reported.
        if (state.internetFailed && state.hostedFailed) {
            callback.onError("No se pudieron actualizar las listas; se "
                             + "conserva la copia local si existe.");
        } else if (merged.isEmpty() && state.internetFailed) {
            callback.onError("La lista de Internet no está disponible en "
                             + "este momento.");
        } else if (!state.publishedFresh || merged.isEmpty()) {
            callback.onLoaded(merged, state.hasStaleOrUnavailable(),
                              System.currentTimeMillis());
        }
    }

    // Hosted entries replace internet entries with the same endpoint.
    static ArrayList<SAMPServerInfo> merge(
        ArrayList<SAMPServerInfo> internet,
        ArrayList<SAMPServerInfo> hosted) {
        // LinkedHashMap keeps first-insertion order, so a duplicate within the internet list keeps
        // the first position but takes the last value. Removing before put moves a hosted entry to
        // the end: internet [A, B, C] with hosted [A'] gives [B, C, A'].
        Map<String, SAMPServerInfo> result = new LinkedHashMap<>();
        if (internet != null) {
            for (SAMPServerInfo info : internet) result.put(
                endpointKey(info), info);
        }
        if (hosted != null) {
            for (SAMPServerInfo info : hosted) {
                String key = endpointKey(info);
                result.remove(key);
                result.put(key, info);
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * The host is lower-cased but not trimmed, so entries for one host:port that differ only in
     * letter case collapse into one.
     */
    private static String endpointKey(SAMPServerInfo info) {
        return info.getAddress().toLowerCase(Locale.ROOT)
               + ":" + info.getPort();
    }

    private static long newestTimestamp(ServerDirectorySnapshot a,
                                        ServerDirectorySnapshot b) {
        // A missing snapshot counts as 0, so with no cache the result is 0. That value is never
        // shown, because refresh only publishes a non-empty cache, and decode rejects timestamps
        // that are not positive.
        return Math.max(a == null ? 0L : a.timestamp,
                        b == null ? 0L : b.timestamp);
    }

    /**
     * The generation bump makes every queued step return early, and
     * removeCallbacksAndMessages(null) also drops pending retries and posts. The in-flight
     * requests are cancelled, the request queue is stopped and the executor is shut down with
     * interrupts.
     */
    public void cancel() {
        generation++;
        if (internetInFlight != null) internetInFlight.cancel();
        if (hostedInFlight != null) hostedInFlight.cancel();
        internetInFlight = null;
        hostedInFlight = null;
        loading = false;
        requestQueue.stop();
        parserExecutor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isLoading() { return loading; }
}
