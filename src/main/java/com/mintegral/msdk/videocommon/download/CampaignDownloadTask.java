package com.mintegral.msdk.videocommon.download;

/**
 * A campaign's video download; while it is in use by a player its file is not cleaned up.
 */
public class CampaignDownloadTask {

    /**
     * volatile, so a change made on one thread is seen by other threads without locking.
     */
    private volatile boolean inUse;

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public boolean isInUse() {
        return inUse;
    }
}
