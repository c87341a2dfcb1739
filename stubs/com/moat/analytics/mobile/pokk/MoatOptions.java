// Stand-in for the Moat SDK's start options.
package com.moat.analytics.mobile.pokk;

public class MoatOptions {
    public boolean loggingEnabled;
}
