/*
 * Maps the place a query request comes from to the query types it may send and the governor lane
 * it uses. Visible rows and favorites get ping only, in the background lane; the selected server
 * gets every type, in the selected lane; every other context gets none. canPublish decides whether
 * a finished query's result may still be shown.
 */
package com.meldarex.mobile.launcher.util;

import java.util.EnumSet;

/** Decides which launcher contexts are allowed to generate server queries. */
public final class LauncherQueryPolicy {
    private LauncherQueryPolicy() {}

    public enum Context {
        MASTER_ENTRY,
        OFFSCREEN_ROW,
        VISIBLE_ROW,
        VISIBLE_FAVORITE,
        RECENT_CARD,
        SELECTED_SERVER,
        DIRECTORY_REFRESH,
        TAB_CHANGE
    }

    public enum Lane { NONE, BACKGROUND, SELECTED }

    /**
     * Returns a new EnumSet on each call, so callers may modify it.
     */
    public static EnumSet<LauncherQueryGovernor.Type> queriesFor(Context context) {
        if (context == Context.VISIBLE_ROW
                || context == Context.VISIBLE_FAVORITE) {
            return EnumSet.of(LauncherQueryGovernor.Type.PING);
        }
        if (context == Context.SELECTED_SERVER) {
            return EnumSet.allOf(LauncherQueryGovernor.Type.class);
        }
        return EnumSet.noneOf(LauncherQueryGovernor.Type.class);
    }

    public static Lane laneFor(Context context) {
        if (context == Context.SELECTED_SERVER) return Lane.SELECTED;
        if (context == Context.VISIBLE_ROW
                || context == Context.VISIBLE_FAVORITE) {
            return Lane.BACKGROUND;
        }
        return Lane.NONE;
    }

    /**
     * All four conditions must hold; a result captured under a different generation, for a row
     * without an adapter position, or while the tab or activity is not showing is dropped.
     */
    public static boolean canPublish(int capturedGeneration, int currentGeneration,
                                      boolean hasAdapterPosition,
                                      boolean serverTabVisible,
                                      boolean activityResumed) {
        return capturedGeneration == currentGeneration
                && hasAdapterPosition && serverTabVisible && activityResumed;
    }
}
