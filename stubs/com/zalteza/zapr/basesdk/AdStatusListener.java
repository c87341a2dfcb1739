// Stand-in for the Zapr SDK's request-status callbacks.
package com.zalteza.zapr.basesdk;

public interface AdStatusListener {

    void adAlreadyLoaded();

    void adRequestBlocked(int seconds);
}
