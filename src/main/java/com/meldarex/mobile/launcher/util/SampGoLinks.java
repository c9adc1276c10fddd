package com.meldarex.mobile.launcher.util;

/** External links. */
public final class SampGoLinks {
    /**
     * Holds constants only. The private constructor prevents instances.
     */
    public static final String WEBSITE = "https://www.launcher.example";
    public static final String DISCORD = "https://discord.gg/example";

    private SampGoLinks() {
    }
}
