package com.meldarex.mobile.launcher.util;

/** External links. Holds constants only; the private constructor prevents instances. */
public final class SampGoLinks {
    public static final String WEBSITE = "https://www.launcher.example";
    public static final String DISCORD = "https://discord.gg/example";

    private SampGoLinks() {
    }
}
