/*
 * Decides whether a failed directory request is retried and how long to wait before the next try.
 */
package com.meldarex.mobile.launcher.data;

final class DirectoryRetryPolicy {
    static final int MAX_ATTEMPTS = 3;
    private static final long BASE_DELAY_MS = 500L;
    private static final long MAX_DELAY_MS = 3_000L;

    private DirectoryRetryPolicy() {
    }

    /**
     * A null status means no HTTP response; such failures, 429 and 5xx are retried for attempts 1
     * and 2, never from attempt 3.
     */
    static boolean shouldRetry(int attempt, Integer httpStatus) {
        if (attempt >= MAX_ATTEMPTS) return false;
        return httpStatus == null || httpStatus == 429
                || (httpStatus >= 500 && httpStatus <= 599);
    }

    /**
     * Doubles from 500 ms up to a 3000 ms cap, so attempts 1 to 4 give 500, 1000, 2000 and 3000.
     * Jitter is clamped to plus or minus 20 percent: attempt 2 with 10 gives 1100. The result is
     * never below 100 ms.
     */
    static long delayMs(int attempt, int jitterPercent) {
        int safeAttempt = Math.max(1, attempt);
        long exponential = Math.min(MAX_DELAY_MS, BASE_DELAY_MS * (1L << Math.min(4, safeAttempt - 1)));
        int boundedJitter = Math.max(-20, Math.min(20, jitterPercent));
        long adjusted = exponential + exponential * boundedJitter / 100L;
        return Math.max(100L, adjusted);
    }
}
