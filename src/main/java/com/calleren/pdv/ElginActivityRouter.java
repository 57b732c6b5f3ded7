package com.calleren.pdv;

public final class ElginActivityRouter {
    private String active;

    /**
     * Only one channel is held at a time; begin throws CHANNEL_BUSY until finish is called with
     * that same channel.
     */
    public synchronized void begin(String channel) throws Exception {
        if (active != null) throw new Exception("CHANNEL_BUSY");
        active = channel;
    }

    public synchronized void finish(String channel) {
        if (channel != null && channel.equals(active)) active = null;
    }

    public synchronized boolean busy() {
        return active != null;
    }

    /**
     * Releases the channel only when it is currently held by an "admin:" caller.
     */
    public synchronized void finishLegacyAdmin() {
        if (active != null && active.startsWith("admin:")) active = null;
    }
}
