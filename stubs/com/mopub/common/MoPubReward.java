// Stand-in for MoPub's reward: a currency label and an amount.
package com.mopub.common;

public class MoPubReward {

    private final boolean successful;
    private final String label;
    private final int amount;

    private MoPubReward(boolean successful, String label, int amount) {
        this.successful = successful;
        this.label = label;
        this.amount = amount;
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(true, label, amount);
    }

    @Override
    public String toString() {
        return (successful ? "success " : "failure ") + label + " " + amount;
    }
}
