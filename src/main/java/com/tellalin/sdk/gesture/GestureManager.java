package com.tellalin.sdk.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.net.AssetDownloader;
import com.tellalin.sdk.net.TrackerRequest;
import com.tellalin.sdk.utils.FileDeleter;
import com.tellalin.sdk.utils.TickTimer;
import com.tellalin.sdk.utils.ZipExtractor;
import com.tellalin.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Shows timed gesture prompts over a parent view and checks the user's
 * gestures against a downloaded gesture library.
 */

@RequiresApi(api = 4)
public class GestureManager {

    // working fields
    private String sessionId;
    private WebView webView;
    private boolean isWebViewDestroyed;

    private GestureEntry activeEntry;
    private GestureCallback callback;
    private RelativeLayout gestureLayout;
    private ViewGroup parentView;
    private Hashtable<Long, GestureEntry> entriesByTime;
    private Hashtable<Long, GestureEntry> completedEntries;

    private TickTimer timer;
    private GestureLibrary gestureLibrary;
    private MediaPlayer mediaPlayer;

    // ---------------------------------------------------------------------
    // private methods
    // ---------------------------------------------------------------------

    private GestureOverlayView createGestureOverlay(Context context, GestureOverlayView.OnGesturePerformedListener listener) {
        GestureOverlayView overlay = new GestureOverlayView(context);
        // Intercepting events keeps touches from reaching views under the overlay while a gesture
        // is drawn.
        overlay.setEventsInterceptionEnabled(true);
        // Multiple-stroke type lets one gesture consist of several strokes before it is reported.
        overlay.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.addOnGesturePerformedListener(listener);
        return overlay;
    }

    /**
     * @param context the application context
     * @return webview for the overlay
     */
    private WebView createWebView(Context context) {
        WebView webView = new WebView(context);
        // Not focusable in touch mode, so the web view does not take focus away from the overlay.
        webView.setFocusableInTouchMode(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        return webView;
    }

    private Hashtable<Long, GestureEntry> parseEntries(JSONObject jsonObject) {
        Hashtable<Long, GestureEntry> entries = new Hashtable<Long, GestureEntry>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String name = iterator.next();
            JSONObject jsonItem = jsonObject.optJSONObject(name);
            if (jsonItem != null) {
                GestureEntry item = new GestureEntry();
                // Each key of the "gt" object must be a decimal millisecond time; a non-numeric
                // key throws NumberFormatException, which initGestures reports through
                // onInitFailed.
                item.timeKey = Long.parseLong(name);
                item.gestureName = jsonItem.optString("atp");
                item.message = jsonItem.optString("msg");
                // Without "tmot" the prompt lasts 5000 ms.
                item.timeoutMillis = jsonItem.optLong("tmot", 5000L);
                item.successTrackerUrl = jsonItem.optString("success_tracker");
                item.failureTrackerUrl = jsonItem.optString("failure_tracker");
                entries.put(item.timeKey, item);
            }
        }
        return entries;
    }

    private void handleResult(int result) {
        // A session takes one result, and none without the prompt's web view.
        if (activeEntry == null || activeEntry.result != -1 || webView == null) {
            return;
        }

        String cachePath = webView.getContext().getCacheDir() + "/pkt_gestures";
        // A result of 0 is failure and 1 is success; any other value stores the result but shows
        // no image, fires no callback and sends no tracker.
        activeEntry.result = result;
        String url = null;
        if (activeEntry.result == 0) {
            loadImage(webView, cachePath + "/gestures_data/wrong.gif");
            url = activeEntry.failureTrackerUrl;
            callback.onGestureFailure(activeEntry.gestureName);
        } else if (activeEntry.result == 1) {
            loadImage(webView, cachePath + "/gestures_data/banana.gif");
            url = activeEntry.successTrackerUrl;
            callback.onGestureSuccess(activeEntry.gestureName);
        }
        sendTracker(url);
        // The running prompt timer is cancelled and replaced so the result image stays visible for
        // one second before the session is cleared.
        timer.cancel();
        timer = new TickTimer(1000L, 100L) {
            @Override
            public void onFinish() {
                clearSession();
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        };
        timer.start();
    }

    private void recognizeGesture(Gesture gesture) {
        if (activeEntry == null) {
            Logger.e("no active gesture, failed to process!");
            return;
        }
        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
        // Only the top prediction is used and only when its score exceeds 1.0; weaker or empty
        // predictions leave the prompt running until timeout.
        if (predictions.size() > 0 && predictions.get(0).score > 1.0) {
            String result = predictions.get(0).name;
            // Names are compared ignoring case, so the library entry name must match the "atp"
            // value apart from case.
            boolean isMatch = activeEntry.gestureName.equalsIgnoreCase(result);
            handleResult(isMatch ? 1 : 0);
        }
    }

    private void destroyWebView(WebView webView) {
        if (webView == null || isWebViewDestroyed) {
            return;
        }
        webView.clearHistory();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.loadUrl("about:blank");
        webView.onPause();
        webView.removeAllViews();
        webView.destroyDrawingCache();
        // destroy() is called only above KITKAT; on older versions the view is only paused and
        // emptied.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            webView.destroy();
        }
        this.webView = null;
        // Set until the next web view is created, so the same one is not destroyed twice.
        isWebViewDestroyed = true;
    }

    private void loadImage(WebView webView, String path) {
        webView.loadDataWithBaseURL("file:///", "<html><body> <table width='100%' height='100%'> <tr> <td " +
                "align='center' valign='center'> <img src='" + TextUtils.htmlEncode(path) + "'> </td> </tr> </table></body></html>", "text/html", null, null);
    }

    private void startTimer(GestureEntry entry) {
        timer = new TickTimer(entry.timeoutMillis, 100L) {
            @Override
            public void onFinish() {
                clearSession();
            }


            @Override
            public void onTick(long millisUntilFinished) {
                // Once one second or less remains, the prompt counts as failed; handleResult then
                // replaces this timer with a one-second timer, so onFinish here normally does not
                // run.
                if (millisUntilFinished <= 1000L) {
                    handleResult(0);
                }
            }
        };
        timer.start();
    }

    private void sendTracker(String url) {
        if (StringHelper.isNotEmpty(url)) {
            TrackerRequest request = new TrackerRequest(webView.getContext(), url, sessionId);
            request.execute();
        }
    }

    private GestureEntry findEntry(long time) {
        if (entriesByTime == null) {
            return null;
        }
        if (entriesByTime.size() < 1) {
            return null;
        }
        Enumeration<Long> enumeration = entriesByTime.keys();
        while (enumeration.hasMoreElements()) {
            long number = enumeration.nextElement();
            GestureEntry item = entriesByTime.get(number);
            long timeout = item.timeoutMillis;
            // extend the entry's window by two seconds
            timeout += 2000L;
            // An entry matches when time falls in [key, key + timeout + 2000), e.g. key 10000 with
            // tmot 5000 matches 10000 to 16999; the widened timeout is written back to the entry.
            if ((time >= number) && (time < number + timeout)) {
                item.timeoutMillis = timeout;
                // Removing the entry means each scheduled prompt can be activated at most once,
                // even if activateAt is called again inside its window.
                entriesByTime.remove(number);
                return item;
            }
        }
        return null;
    }

    private void clearSession() {
        if (activeEntry != null) {
            // Finished entries move to completedEntries keyed by their time, replacing any earlier
            // entry with the same key.
            completedEntries.put(activeEntry.timeKey, activeEntry);
            activeEntry = null;
        }
        // The callback fires before the timer, overlay and sound are released, so it runs while
        // the overlay is still attached.
        callback.onSessionReset();
        cancelTimer();
        detachGestureLayer();
        // The player is stopped while it is playing, and released whether or not it finished.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void attachGestureLayer(final GestureEntry entry) {
        // Only one overlay layer exists at a time; a second activation reuses nothing from the new
        // entry and leaves the existing layer showing.
        if (gestureLayout != null) {
            Logger.i("attachGestureListenerWithItem: listener is already added!");
            return;
        }
        if (parentView == null || parentView.getContext() == null) {
            Logger.e("attachGestureListenerWithItem: parent or context not available!");
            return;
        }
        gestureLayout = new RelativeLayout(parentView.getContext());
        parentView.addView(gestureLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The web view is created only when none exists, and it is added before the overlay so the
        // overlay sits on top and receives touches.
        if (webView == null) {
            webView = createWebView(parentView.getContext());
            isWebViewDestroyed = false;
            gestureLayout.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        String gesturesPath = webView.getContext().getCacheDir() + "/pkt_gestures";
        // The prompt image file name is the gesture name, so every gesture needs a matching gif in
        // the extracted assets.
        loadImage(webView, gesturesPath + "/gestures_data/" + entry.gestureName + ".gif");
        GestureOverlayView overlay = createGestureOverlay(parentView.getContext(), new GestureOverlayView.OnGesturePerformedListener() {

            @Override
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                recognizeGesture(gesture);
            }
        });
        gestureLayout.addView(overlay, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A missing or unplayable sound file is logged and does not stop the prompt from showing.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(gesturesPath + "/gestures_data/bg_humm.mp3");
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Logger.printStackTrace(e);
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void detachGestureLayer() {
        if (gestureLayout == null) {
            Logger.i("removeGestureListener: listener is not added!");
            return;
        }
        if (parentView == null) {
            Logger.i("removeGestureListener: parent is not available!");
            return;
        }
        // The web view is detached before it is destroyed; destroyWebView also sets the field to
        // null.
        gestureLayout.removeView(webView);
        destroyWebView(webView);
        webView = null;
        parentView.removeView(gestureLayout);
        gestureLayout = null;
    }

    // ---------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------

    /**
     * Activates the gesture overlay for the entry scheduled at the given time.
     * Updates UI after gesture completion via webview
     *
     * @param time in millisecond which you want to hook this manager with.
     */
    public void activateAt(long time) {
        GestureEntry entry = findEntry(time);
        if (entry == null) {
            return;
        }
        // activeEntry is set and the timer started even when no callback is installed, though
        // clearSession and handleResult call the callback without checking it.
        if (callback != null) {
            Logger.i("IMMERSIONlistening for gesture: " + entry.gestureName);
            callback.onGestureListening();
        }
        activeEntry = entry;
        // The timer starts before the layer is attached; if attaching fails, the timer still ends
        // the session, with no result.
        startTimer(entry);
        attachGestureLayer(activeEntry);
    }

    /**
     * Initializing the gesture library for recognition check
     *
     * @param context the application context for doing I/O operations
     * @param url     the asset url from where to download all assets
     */
    public void loadGestureLibrary(final Context context,
                                   String url) {
        final String cachePath = context.getCacheDir() + "/pkt_gestures";
        AssetDownloader downloader = new AssetDownloader(context, url, "pkt_gestures_data.zip", "", new AssetDownloader.DownloadCallback() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFailure(Object object) {
                handleFailure((String) object);
            }

            public void handleDownloaded(String path) {
                ZipExtractor extractor = new ZipExtractor(path, cachePath);
                try {
                    extractor.extract();
                    // The library is read from the extracted archive; extraction or load errors
                    // are logged and leave gestureLibrary possibly unloaded.
                    gestureLibrary = GestureLibraries.fromFile(cachePath + "/gestures_data/gestures");
                    if (!gestureLibrary.load()) {
                        Logger.e("failed to load gesture library!");
                    }
                } catch (Exception e) {
                    Logger.printStackTrace("failed to load gesture library!", e);
                }

                // The downloaded archive is deleted whether or not extraction succeeded.
                final File file = new File(path);
                if (file.exists()) {
                    FileDeleter.deleteFile(file);
                }
            }

            @Override
            public void onSuccess(Object object) {
                String path = (String) object;
                handleDownloaded(path);
            }

            public void handleFailure(String url) {
                Logger.e("failed to initialize library!");
            }
        });
        downloader.execute();
    }

    /**
     * @param container the view on which actual overlay will be applied
     */
    public void setParentView(ViewGroup container) {
        this.parentView = container;
    }

    /**
     * @param callback the callback you want this manager to notify developers
     *                 about current gesture state, such as success or failure.
     *                 install before going further.
     */
    public void setCallback(GestureCallback callback) {
        this.callback = callback;
    }

    /**
     * @param json      the raw json decoded form of string containing initialization properties for current call
     * @param sessionId the session id sent along with tracker requests
     */
    public void initGestures(String json, String sessionId) {
        // load() is called again here, so the library file is reread on every init; a library that
        // fails to load blocks initialization.
        if (gestureLibrary == null || !gestureLibrary.load()) {
            callback.onInitFailed("gesture library in not loaded, failed to init gestures!");
            return;
        }
        // An empty or null json returns silently with no callback, unlike the failure branches.
        if (!StringHelper.isNotEmpty(json)) {
            return;
        }
        try {
            JSONObject initObject = new JSONObject(json).optJSONObject("gt");
            // If "gt" is absent the previous entries and completed set are kept, yet onInitialized
            // is still called.
            if (initObject != null) {
                entriesByTime = parseEntries(initObject);
                completedEntries = new Hashtable<Long, GestureEntry>();
            }
            this.sessionId = sessionId;
            callback.onInitialized();
        } catch (Throwable e) {
            Logger.printStackTrace(e);
            callback.onInitFailed("failed to initialize gestures!");
        }
    }

    /**
     * @return true if gesture UI is active, false otherwise
     */
    public boolean isGestureActive() {
        return activeEntry != null;
    }

    // ---------------------------------------------------------------------
    // nested types
    // ---------------------------------------------------------------------

    /**
     * Developers can implement this in their callback to listen for events related to
     * Gesture activation and release states.
     */
    public interface GestureCallback {
        /**
         * Called when gesture is initialised i.e. from initGestures() method
         */
        void onInitialized();

        /**
         * @param message the message that represents the reason for failure
         */
        void onInitFailed(String message);

        /**
         * Called when gesture manager is going to ask user for input
         *
         */
        void onGestureListening();

        /**
         * Called when user makes the gesture correctly
         *
         * @param gestureName the name of the gesture that was expected.
         */
        void onGestureSuccess(String gestureName);

        /**
         * Called when user fails to make gesture correctly
         *
         * @param gestureName the name of the gesture that was expected.
         */
        void onGestureFailure(String gestureName);

        /**
         * Called when the active gesture session ends, before its timer, overlay
         * and sound are released.
         */
        void onSessionReset();
    }

    private class GestureEntry {
        long timeKey;
        String message;
        String gestureName;
        long timeoutMillis;
        /**
         * -1 means no result yet; handleResult sets 0 for failure or 1 for success.
         */
        int result = -1;
        String successTrackerUrl;
        String failureTrackerUrl;
    }
}
