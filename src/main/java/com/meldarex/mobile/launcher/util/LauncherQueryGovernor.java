/*
 * Rate-limits server queries per address and query type, using a clock value the caller passes in.
 * tryAcquire grants a slot only when the key has no query in flight, pending limits (6 total, 3
 * background) have room, no success is still fresh, the 10-second retry cooldown has passed, and
 * the 60-second window budget allows it. Each grant gets a rising lease number; complete or
 * completeIfCurrent frees the slot and records success time and timeouts. All state sits behind
 * the instance lock, so one governor can be shared across threads.
 */
package com.meldarex.mobile.launcher.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class LauncherQueryGovernor {
    public enum Type { PING, INFO, RULES }

    /**
     * Freshness windows after a success: ping 30 s, info 5 min, rules 15 min.
     */
    public static final long PING_TTL_MS = 30_000L;
    public static final long INFO_TTL_MS = 5 * 60_000L;
    public static final long RULES_TTL_MS = 15 * 60_000L;
    private static final int MAX_PENDING = 6;
    /** Background work must leave capacity for selected-server queries. */
    private static final int MAX_BACKGROUND_PENDING = 3;
    private static final long FAILURE_COOLDOWN_MS = 10_000L;
    private static final long WINDOW_MS = 60_000L;
    /**
     * Per-window grant budgets: 30 in total, of which background requests may use at most 24.
     */
    private static final int TOTAL_WINDOW_BUDGET = 30;
    private static final int BACKGROUND_WINDOW_BUDGET = 24;

    private final Set<String> pending = new HashSet<>();
    private final Set<String> backgroundPending = new HashSet<>();
    private final Map<String, Long> pendingLeases = new HashMap<>();
    private final Map<String, Long> lastAttempt = new HashMap<>();
    private final Map<String, Long> lastSuccess = new HashMap<>();
    private long windowStarted;
    private int totalWindowUsed;
    private int backgroundWindowUsed;
    private long nextLease;
    private long suppressed;
    private long timedOut;

    public synchronized boolean tryAcquire(String address, Type type, long now, boolean foreground) {
        String key = key(address, type);
        // Every refusal, whatever its reason, increments the suppressed counter.
        if (key == null || pending.contains(key) || pending.size() >= MAX_PENDING
                || (!foreground && backgroundPending.size() >= MAX_BACKGROUND_PENDING)) {
            suppressed++;
            return false;
        }
        // A fixed window, not a sliding one: the first request after 60 s resets both budgets.
        if (windowStarted == 0 || now - windowStarted >= WINDOW_MS) {
            windowStarted = now;
            totalWindowUsed = 0;
            backgroundWindowUsed = 0;
        }
        Long success = lastSuccess.get(key);
        // For example, a ping that succeeded at 100000 ms is refused at 120000 (20000 < 30000) and
        // allowed again at 130000.
        if (success != null && isFresh(type, success, now)) {
            suppressed++;
            return false;
        }
        Long attempt = lastAttempt.get(key);
        // The attempt time is set on every grant, so the cooldown follows successes too; a clock
        // that moved backwards skips the cooldown.
        if (attempt != null && now >= attempt && now - attempt < FAILURE_COOLDOWN_MS) {
            suppressed++;
            return false;
        }
        if (totalWindowUsed >= TOTAL_WINDOW_BUDGET
                || (!foreground && backgroundWindowUsed >= BACKGROUND_WINDOW_BUDGET)) {
            suppressed++;
            return false;
        }
        pending.add(key);
        if (!foreground) backgroundPending.add(key);
        // Leases only grow, so a re-acquired key never reuses an earlier slot's lease.
        pendingLeases.put(key, ++nextLease);
        lastAttempt.put(key, now);
        totalWindowUsed++;
        if (!foreground) backgroundWindowUsed++;
        return true;
    }

    /**
     * Frees whatever slot is current for the key, with no lease check.
     */
    public synchronized void complete(String address, Type type, boolean ok, boolean timeout, long now) {
        completeKey(key(address, type), ok, timeout, now);
    }

    /** Identifies the slot owned by one query; 0 means absent. */
    public synchronized long lease(String address, Type type) {
        Long current = pendingLeases.get(key(address, type));
        return current != null ? current : 0L;
    }

    /**
     * The lease compare-and-complete prevents an old timer, bulk refresh and
     * selected-server query for the same address/type from releasing each
     * other's slot or installing stale success/timeout metadata.
     */
    public synchronized boolean completeIfCurrent(String address, Type type, long lease,
                                                  boolean ok, boolean timeout, long now) {
        String key = key(address, type);
        Long current = pendingLeases.get(key);
        // Leases start at 1, so 0 (the "absent" value from lease) never matches.
        if (lease <= 0L || current == null || current != lease) return false;
        completeKey(key, ok, timeout, now);
        return true;
    }

    /**
     * The attempt time is kept, so the retry cooldown still applies after completion; a timeout is
     * counted independently of ok.
     */
    private void completeKey(String key, boolean ok, boolean timeout, long now) {
        pending.remove(key);
        backgroundPending.remove(key);
        pendingLeases.remove(key);
        if (ok) lastSuccess.put(key, now);
        if (timeout) timedOut++;
    }

    /**
     * Attempt times, success times and window budgets are untouched, so cooldowns and budgets
     * still apply; later completeIfCurrent calls for cancelled slots return false.
     */
    public synchronized void cancelAll() {
        pending.clear();
        backgroundPending.clear();
        pendingLeases.clear();
    }

    /** Cancels only low-priority preview work, preserving selected-server queries. */
    public synchronized boolean cancelBackground(String address, Type type) {
        String key = key(address, type);
        if (!backgroundPending.contains(key)) return false;
        pending.remove(key);
        backgroundPending.remove(key);
        pendingLeases.remove(key);
        // Clearing the attempt lets the key be requested again at once; the window budget already
        // spent is not refunded.
        lastAttempt.remove(key);
        return true;
    }
    public synchronized int pendingCount() { return pending.size(); }
    public synchronized long getSuppressedCount() { return suppressed; }
    public synchronized long getTimeoutCount() { return timedOut; }
    public static long ttlMs(Type type) {
        if (type == Type.PING) return PING_TTL_MS;
        if (type == Type.INFO) return INFO_TTL_MS;
        return RULES_TTL_MS;
    }
    public static boolean isFresh(Type type, long time, long now) {
        // A zero time or one later than now is never fresh.
        return time > 0 && now >= time && now - time < ttlMs(type);
    }
    private static String key(String address, Type type) {
        // An empty address or null type gives a null key, which tryAcquire refuses.
        return address == null || address.isEmpty() || type == null ? null : address + "#" + type.name();
    }
}
