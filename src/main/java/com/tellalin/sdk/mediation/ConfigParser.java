/*
 * Reads the "config" object of a mediation response and passes each known key to its Store setter,
 * optionally logging the whole object first. Keys not listed here are ignored, and no value is
 * range-checked before it is stored.
 */
package com.tellalin.sdk.mediation;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.Store;

import org.json.JSONObject;

/**
 * Applies the "config" part of a mediation response to the Store. Its keys are the Store's own
 * keys; a key the response leaves out keeps its stored value.
 */
public class ConfigParser {

    public static void parseConfig(Context context, JSONObject response, boolean logValues) {
        JSONObject config = response.optJSONObject("config");
        // A response with no config object, or with a non-object value under that key, changes no
        // setting.
        if (config == null) {
            return;
        }
        if (logValues) {
            // Logs the whole config object, every value included.
            Logger.i("config received: " + config);
        }
        // The Store is reached only when a config object is present.
        Store store = Store.getInstance(context);
        // Kept as text: optString passes a number on in string form, so 5 arrives as "5".
        if (config.has("max_cached_videos")) store.setMaxCachedVideos(config.optString("max_cached_videos"));
        // Only the value 1 enables tracking; 0, 2 or a non-numeric value gives false.
        if (config.has("track_viewability")) store.setTrackViewability(config.optInt("track_viewability") == 1);
        if (config.has("branding")) store.setBranding(config.optString("branding"));
        if (config.has("notification_pull_frequency")) store.setNotificationPullFrequency(config.optInt("notification_pull_frequency"));
        // optInt yields 0 for a value that is not a number, so such a value overwrites the stored
        // timeout with 0 instead of being skipped.
        if (config.has("http_timeout")) store.setHttpTimeout(config.optInt("http_timeout"));
        if (config.has("video_cache_ttl")) store.setVideoCacheTtl(config.optInt("video_cache_ttl"));
        if (config.has("skip_confirm_show_dialog")) store.setSkipConfirmShowDialog(config.optInt("skip_confirm_show_dialog"));
        if (config.has("skip_confirm_message")) store.setSkipConfirmMessage(config.optString("skip_confirm_message"));
        if (config.has("skip_confirm_yes_label")) store.setSkipConfirmYesLabel(config.optString("skip_confirm_yes_label"));
        if (config.has("skip_confirm_no_label")) store.setSkipConfirmNoLabel(config.optString("skip_confirm_no_label"));
        if (config.has("skip_confirm_timer_message")) store.setSkipConfirmTimerMessage(config.optString("skip_confirm_timer_message"));
        if (config.has("incent_message")) store.setIncentMessage(config.optString("incent_message"));
        // Flags such as show_mute reach the Store as ints, not booleans.
        if (config.has("show_mute")) store.setShowMute(config.optInt("show_mute"));
        if (config.has("collect_feedback")) store.setCollectFeedback(config.optInt("collect_feedback"));
        if (config.has("vpaid_background_image")) store.setVpaidBackgroundImage(config.optString("vpaid_background_image"));
        if (config.has("viewablity_pause_duration")) store.setViewabilityPauseDuration(config.optInt("viewablity_pause_duration"));
        if (config.has("viewability_text")) store.setViewabilityText(config.optString("viewability_text"));
        if (config.has("back_disable_flag")) store.setBackDisableFlag(config.optInt("back_disable_flag"));
        if (config.has("mraid_android_path")) store.setMraidAndroidPath(config.optString("mraid_android_path"));
        if (config.has("html_wrapper_path")) store.setHtmlWrapperPath(config.optString("html_wrapper_path"));
        if (config.has("category_fetch_interval")) store.setCategoryFetchInterval(config.optInt("category_fetch_interval"));
        if (config.has("border_image_url")) store.setBorderImageUrl(config.optString("border_image_url"));
        if (config.has("close_button_url")) store.setCloseButtonUrl(config.optString("close_button_url"));
        if (config.has("padding")) store.setPadding(config.optString("padding"));
        if (config.has("frame_9_slice_params")) store.setFrame9SliceParams(config.optString("frame_9_slice_params"));
    }
}
