/*
 * Persists SDK settings, counters, and server-provided URLs and texts in the app's default
 * SharedPreferences through a single lazily created instance. Getters return a fixed default when
 * a key was never written. Setters write with apply, which updates the in-memory preferences at
 * once and saves to disk in the background. limitAdTracking and adId live only in fields, so they
 * reset when the process restarts. Many keys are inline literals, so a getter and its setter must
 * use identical strings.
 */
package com.tellalin.sdk.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;

import com.tellalin.sdk.AdManager;
import com.tellalin.util.StringHelper;

import java.util.UUID;

public class Store {

    /**
     * Keys used by more than one method are kept in fields; renaming any stored key strands values
     * already saved under the old one.
     */
    private final String thirdPartyUserIdKey = "third_party_user_id";
    private final String maxCachedVideosKey = "max_cached_videos";
    private final String lastSeenKey = "last_seen";
    private final String dailyCountKey = "daily_count";
    private final String hourlyCountKey = "hourly_count";
    private final String lastHourKey = "last_hour";
    private final String lastDayKey = "last_day";
    private final String httpTimeoutKey = "http_timeout";
    private final String lastCategoryFetchedKey = "last_category_fetched";
    private final String categoryFetchIntervalKey = "category_fetch_interval";
    private final String appUuidKey = "app_uuid";
    private final SharedPreferences preferences;
    /**
     * Held in memory only, so it is false after a restart until setLimitAdTracking runs again.
     */
    private boolean limitAdTracking = false;
    private String adId = "";
    /**
     * getInstance keeps the context from its first call; contexts passed later are ignored.
     */
    private static Store instance;

    private Store(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Store getInstance(Context context) {
        if (instance == null) {
            instance = new Store(context);
        }
        return instance;
    }

    private void setAppUuid(String appUuid) {
        preferences.edit().putString(appUuidKey, appUuid).apply();
    }
    public String getHtmlWrapperPath() {
        return preferences.getString("html_wrapper_path", "");
    }

    /**
     * Creates and saves a random UUID the first time StringHelper.isNotEmpty rejects the stored
     * value, so later calls return the same id as long as the preferences survive.
     */
    public String getAppUuid() {
        String appUuid = preferences.getString(appUuidKey, "");
        if (!StringHelper.isNotEmpty(appUuid)) {
            appUuid = UUID.randomUUID().toString();
            setAppUuid(appUuid);
        }
        return appUuid;
    }

    public boolean isAppInstallTrackerFired() {
        // False until setAppInstallTrackerFired stores true.
        return preferences.getBoolean("app_install_tracker_fired", false);
    }

    /**
     * Empty string when never set, as with most string getters here.
     */
    public String getNotificationEventTracker() {
        return preferences.getString("notification_event_tracker", "");
    }

    public String getNotificationRequest() {
        return preferences.getString("get_notification", "");
    }

    public String getBorderImageUrl() {
        return preferences.getString("border_image_url", "");
    }

    public String getGestureDataZipUrl() {
        return preferences.getString("gesture_data_zip_url", "");
    }

    public String getCloseButtonUrl() {
        return preferences.getString("close_button_url", "");
    }

    public String getPadding() {
        return preferences.getString("padding", "");
    }

    public String getFrame9SliceParams() {
        return preferences.getString("frame_9_slice_params", "");
    }

    /**
     * 0 means no fetch time was ever recorded.
     */
    public long getLastCategoryFetched() {
        return preferences.getLong(lastCategoryFetchedKey, 0);
    }

    public int getCategoryFetchInterval() {
        return preferences.getInt(categoryFetchIntervalKey, 0);
    }

    public String getThirdPartyUserId() {
        return preferences.getString(thirdPartyUserIdKey, "");
    }

    /**
     * Daily and hourly counts and their last day and hour are plain ints; Store itself never
     * resets them when the day or hour changes.
     */
    public void setDailyCount(int count) {
        preferences.edit().putInt(dailyCountKey, count).apply();
    }

    public void setLastSeen(long lastSeen) {
        preferences.edit().putLong(lastSeenKey, lastSeen).apply();
    }

    public void setThirdPartyUserId(String uid) {
        preferences.edit().putString(thirdPartyUserIdKey, uid).apply();
    }

    public void setLimitAdTracking(boolean limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
    }

    /**
     * Stored as a string and defaults to "3".
     */
    public String getMaxCachedVideos() {
        return preferences.getString(maxCachedVideosKey, "3");
    }

    public void setHourlyCount(int count) {
        preferences.edit().putInt(hourlyCountKey, count).apply();
    }

    public void setLastCategoryFetched(long lastCategoryFetched) {
        preferences.edit().putLong(lastCategoryFetchedKey, lastCategoryFetched).apply();
    }

    public void setMaxCachedVideos(String maxCachedVideos) {
        // Values rejected by StringHelper.isNotEmpty are ignored, keeping the previous count.
        if (StringHelper.isNotEmpty(maxCachedVideos)) {
            preferences.edit().putString(maxCachedVideosKey, maxCachedVideos).apply();
        }
    }

    public void setTrackViewability(boolean trackViewability) {
        preferences.edit().putBoolean("track_viewability", trackViewability).apply();
    }

    public long getLastSeen() {
        // When never written, this returns the current time, so a first read looks like a visit
        // made just now.
        return preferences.getLong(lastSeenKey, System.currentTimeMillis());
    }

    public void setLastHour(int lastHour) {
        preferences.edit().putInt(lastHourKey, lastHour).apply();
    }

    public void setAdId(String adId) {
        // A null argument is ignored and the previous id kept; the id is never saved to
        // preferences.
        if (adId != null)
            this.adId = adId;
    }

    public void setAppInstallTrackerFired(boolean isAppInstallTrackerFired) {
        preferences.edit().putBoolean("app_install_tracker_fired", isAppInstallTrackerFired).apply();
    }

    public int getDailyCount() {
        return preferences.getInt(dailyCountKey, 0);
    }

    public void setLastDay(int lastDay) {
        preferences.edit().putInt(lastDayKey, lastDay).apply();
    }

    public void setBranding(String branding) {
        preferences.edit().putString("branding", branding).apply();
    }

    public int getHourlyCount() {
        return preferences.getInt(hourlyCountKey, 0);
    }

    public void setNotificationPullFrequency(int frequency) {
        preferences.edit().putInt("notification_pull_frequency", frequency).apply();
    }

    public void setSkipConfirmMessage(String message) {
        preferences.edit().putString("skip_confirm_message", message).apply();
    }

    public int getLastHour() {
        return preferences.getInt(lastHourKey, 0);
    }

    public void setHttpTimeout(int httpTimeout) {
        // Takes seconds and stores milliseconds: 20 becomes 20000, which getHttpTimeout returns
        // unchanged.
        preferences.edit().putInt(httpTimeoutKey, httpTimeout * 1000).apply();
    }

    public void setSkipConfirmYesLabel(String yesLabel) {
        preferences.edit().putString("skip_confirm_yes_label", yesLabel).apply();
    }

    public int getLastDay() {
        return preferences.getInt(lastDayKey, 0);
    }

    public void setVideoCacheTtl(int videoCacheTTl) {
        preferences.edit().putInt("video_cache_ttl", videoCacheTTl).apply();
    }

    public void setSkipConfirmNoLabel(String noLabel) {
        preferences.edit().putString("skip_confirm_no_label", noLabel).apply();
    }

    @Keep
    public String getAdId() {
        return AdManager.getInstance().getDataAccessConsent().isGDPRRestricted() ? "" : adId;
    }

    public int getNotificationPullFrequency() {
        // Defaults to 60 when never set.
        return preferences.getInt("notification_pull_frequency", 60);
    }

    public void setSkipConfirmShowDialog(int showDialog) {
        preferences.edit().putInt("skip_confirm_show_dialog", showDialog).apply();
    }

    public void setIncentMessage(String message) {
        preferences.edit().putString("incent_message", message).apply();
    }

    public void setShowMute(int showMute) {
        preferences.edit().putInt("show_mute", showMute).apply();
    }

    public void setSkipConfirmTimerMessage(String timerMessage) {
        preferences.edit().putString("skip_confirm_timer_message", timerMessage).apply();
    }

    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }

    public int getHttpTimeout() {
        // In milliseconds; 15000 when never set.
        return preferences.getInt(httpTimeoutKey, 15000);
    }

    public void setCollectFeedback(int collectFeedback) {
        preferences.edit().putInt("collect_feedback", collectFeedback).apply();
    }

    public void setVpaidBackgroundImage(String vpaidBackgroundImage) {
        preferences.edit().putString("vpaid_background_image", vpaidBackgroundImage).apply();
    }

    public int getVideoCacheTtl() {
        // Defaults to 3 when never set.
        return preferences.getInt("video_cache_ttl", 3);
    }

    public void setViewabilityPauseDuration(int viewabilityPauseDuration) {
        // getViewabilityPauseDuration reads this exact key string and defaults to 120, so both
        // must change together.
        preferences.edit().putInt("viewablity_pause_duration", viewabilityPauseDuration).apply();
    }

    public void setViewabilityText(String viewabilityText) {
        preferences.edit().putString("viewability_text", viewabilityText).apply();
    }

    public String getBranding() {
        return preferences.getString("branding", "");
    }

    public void setBackDisableFlag(int disableFlag) {
        preferences.edit().putInt("back_disable_flag", disableFlag).apply();
    }

    public void setMraidAndroidPath(String mraidPath) {
        preferences.edit().putString("mraid_android_path", mraidPath).apply();
    }

    public int getSkipConfirmShowDialog() {
        return preferences.getInt("skip_confirm_show_dialog", 0);
    }

    public void setCategoryFetchInterval(int categoryFetchInterval) {
        // Zero and negative values are ignored, so this method can't clear the interval once set;
        // getCategoryFetchInterval returns 0 until a positive value is stored.
        if (categoryFetchInterval > 0) {
            preferences.edit().putInt(categoryFetchIntervalKey, categoryFetchInterval).apply();
        }
    }

    public void setHtmlWrapperPath(String htmlPath) {
        preferences.edit().putString("html_wrapper_path", htmlPath).apply();
    }

    public String getSkipConfirmMessage() {
        return preferences.getString("skip_confirm_message", "");
    }

    public void setNotificationEventTracker(String url) {
        preferences.edit().putString("notification_event_tracker", url).apply();
    }

    public String getSkipConfirmYesLabel() {
        return preferences.getString("skip_confirm_yes_label", "");
    }

    public void setNotificationRequest(String url) {
        preferences.edit().putString("get_notification", url).apply();
    }

    public String getSkipConfirmNoLabel() {
        return preferences.getString("skip_confirm_no_label", "");
    }

    public void setBorderImageUrl(String borderImageUrl) {
        preferences.edit().putString("border_image_url", borderImageUrl).apply();
    }

    public String getIncentMessage() {
        return preferences.getString("incent_message", "");
    }

    public void setGestureDataZipUrl(String gestureDataZipUrl) {
        preferences.edit().putString("gesture_data_zip_url", gestureDataZipUrl).apply();
    }

    public String getSkipConfirmTimerMessage() {
        return preferences.getString("skip_confirm_timer_message", "");
    }

    public void setCloseButtonUrl(String closeButtonUrl) {
        preferences.edit().putString("close_button_url", closeButtonUrl).apply();
    }

    public int getShowMute() {
        return preferences.getInt("show_mute", 0);
    }

    public void setPadding(String padding) {
        preferences.edit().putString("padding", padding).apply();
    }

    public int getCollectFeedback() {
        return preferences.getInt("collect_feedback", 0);
    }

    public void setFrame9SliceParams(String params) {
        preferences.edit().putString("frame_9_slice_params", params).apply();
    }

    public String getVpaidBackgroundImage() {
        return preferences.getString("vpaid_background_image", "");
    }

    public boolean isTrackViewability() {
        // False until setTrackViewability stores true.
        return preferences.getBoolean("track_viewability", false);
    }

    public int getViewabilityPauseDuration() {
        return preferences.getInt("viewablity_pause_duration", 120);
    }

    public String getViewabilityText() {
        // Defaults to "Video Paused" when never set.
        return preferences.getString("viewability_text", "Video Paused");
    }

    public int getBackDisableFlag() {
        return preferences.getInt("back_disable_flag", 0);
    }

    public String getMraidAndroidPath() {
        return preferences.getString("mraid_android_path", "");
    }

}
