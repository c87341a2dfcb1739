// Stand-in for MoPub's activity lifecycle callbacks to an adapter.
package com.mopub.common;

import android.app.Activity;

public interface LifecycleListener {

    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onRestart(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onBackPressed(Activity activity);
}
