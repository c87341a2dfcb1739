// Stand-in for the Moat SDK's video tracker plugin: the partner code a video tracker reports for.
package com.moat.analytics.mobile.pokk;

public class ReactiveVideoTrackerPlugin {

    final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }
}
