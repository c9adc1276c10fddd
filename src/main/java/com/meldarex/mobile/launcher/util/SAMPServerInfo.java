/*
 * Mutable holder for one server entry, created empty and filled field by field through setters,
 * then read back through matching getters. No setter validates or copies its input, so values such
 * as counts, port and ping are whatever the caller stored.
 */
package com.meldarex.mobile.launcher.util;

/** One server row: its endpoint, what the directory or a query reported, and the launcher's marks. */
public class SAMPServerInfo {
    public enum Status { ONLINE, OFFLINE }

    public enum Official { OFFICIAL, HOSTED, CUSTOM }

    /**
     * Defaults to 0 and is not derived from address or port.
     */
    private int id;
    private String address;
    /**
     * Stored without a range check; ServerEndpoint.parse is where 1..65535 is enforced.
     */
    private int port;
    private String serverName;
    private String serverMode;
    private String language;
    /**
     * Nothing here keeps the current count at or below maxPlayerCount.
     */
    private int currentPlayerCount;
    private int maxPlayerCount;
    /**
     * -1 stands for no measured ping, the same value SampQueryAPI.ping returns when no valid echo
     * arrives in time.
     */
    private int ping = -1;
    private boolean hasPassword;
    /**
     * A new entry reads OFFLINE until a caller sets the status.
     */
    private Status serverStatus = Status.OFFLINE;
    /**
     * No default, so getType returns null until setType is called.
     */
    private Official type;
    private boolean usingOpenMp;
    /**
     * Null until set, like the other strings.
     */
    private String rulesSummary;
    private boolean favorite;

    public SAMPServerInfo() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }

    public String getServerMode() { return serverMode; }
    public void setServerMode(String serverMode) { this.serverMode = serverMode; }

    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }

    public int getCurrentPlayerCount() { return currentPlayerCount; }
    public void setCurrentPlayerCount(int currentPlayerCount) { this.currentPlayerCount = currentPlayerCount; }

    public int getMaxPlayerCount() { return maxPlayerCount; }
    public void setMaxPlayerCount(int maxPlayerCount) { this.maxPlayerCount = maxPlayerCount; }

    public int getPing() { return ping; }
    public void setPing(int ping) { this.ping = ping; }

    public boolean getHasPassword() { return hasPassword; }
    public void setHasPassword(boolean hasPassword) { this.hasPassword = hasPassword; }

    public Status getServerStatus() { return serverStatus; }
    public void setServerStatus(Status serverStatus) { this.serverStatus = serverStatus; }

    public Official getType() { return type; }
    public void setType(Official type) { this.type = type; }

    public boolean isUsingOpenMp() { return usingOpenMp; }
    public void setUsingOpenMp(boolean usingOpenMp) { this.usingOpenMp = usingOpenMp; }

    public String getRulesSummary() { return rulesSummary; }
    public void setRulesSummary(String rulesSummary) { this.rulesSummary = rulesSummary; }

    public boolean getFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
}
