/*
 * Builds a campaign from one JSON object of an ad response through fromJson. It reads the scalar
 * fields with their defaults, parses the trackers map, collects extra actions, hotspots and cards,
 * and then hands the campaign to MoatDataParser to fill in the Moat fields. Cards reuse
 * parseTrackers, so card and campaign trackers share one shape. getVideoUrl prefers a local file
 * named by getVideoFileName over the remote URL, so a download must be saved under that same name.
 * Skip and gratified can still change after parsing.
 */
package com.tellalin.sdk.models.adcampaign;

import android.content.Context;

import com.tellalin.sdk.analytics.moat.MoatDataParser;
import com.tellalin.sdk.models.ExtraAction;
import com.tellalin.sdk.models.Hotspot;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One campaign of an ad response: the creative, its rules (skip, gratification, cards) and its
 * trackers, keyed by event description. Skip is in seconds, -1 when the ad cannot be skipped.
 */
public class AdCampaign implements Serializable {

    private String offerId;
    /**
     * Missing vc reads as 0.
     */
    private double vc;
    private String videoUrl;
    private int videoWidth;
    private int videoHeight;
    /**
     * Seconds before skipping is offered; -1 when the response has no skip key.
     */
    private int skip;
    private int gratificationTime;
    private String gratificationMessage;
    /**
     * Never read from JSON; it starts false and only setGratified changes it.
     */
    private boolean gratified;
    private String videoClickUrl;
    private String response;
    /**
     * True only when is_360 reads as the integer 1.
     */
    private boolean is360;
    private String hapticEffect;
    private String overlayUrl;
    private double overlayDimensionRatio;
    private String interstitialBaseUrl;
    private String viewabilityAction;
    private String campaignFormUrl;
    private String videoPlaybackStatus;
    /**
     * Stays null when nielsen_url is absent, which getNielsenInfo reports as not measured.
     */
    private String nielsenInfo;
    /**
     * The gestures object kept as JSON text, or null.
     */
    private String gestures;
    private String creativeType;
    private List<ExtraAction> videoExtraActions = new ArrayList<ExtraAction>();
    private List<Hotspot> hotspotList = new ArrayList<Hotspot>();
    /**
     * Event key mapped to its tracker URLs; fromJson never leaves it null.
     */
    private Map<String, List<String>> trackers;
    private List<AdCard> cards = new ArrayList<AdCard>();
    /**
     * Null unless the response had a campaign_data object.
     */
    private CampaignData campaignData;
    private String moatPartnerId;
    private Map<String, String> moatAdIds;

    /**
     * Moat fields come from the campaign's own analytics keys, or from its campaign_data when the
     * response carries one.
     */
    public static AdCampaign fromJson(JSONObject json) {
        // optString returns empty text for a missing key, so most string fields are empty rather
        // than null. nielsenInfo and gestures are the exceptions, because they use a null fallback
        // or an explicit null.
        AdCampaign campaign = new AdCampaign();
        campaign.offerId = json.optString("offer_id");
        campaign.vc = json.optDouble("vc", 0);
        campaign.videoUrl = json.optString("video_url");
        campaign.videoWidth = json.optInt("video_width");
        campaign.videoHeight = json.optInt("video_height");
        // The -1 default applies only when the key is missing; an explicit 0 stays 0.
        campaign.skip = json.optInt("skip", -1);
        campaign.gratificationTime = json.optInt("gratification_time");
        campaign.gratificationMessage = json.optString("gratification_message");
        campaign.videoClickUrl = json.optString("click_url");
        campaign.response = json.optString("response");
        // A missing key reads as 0, so is360 is false unless the value is 1.
        campaign.is360 = json.optInt("is_360") == 1;
        campaign.hapticEffect = json.optString("haptic_effect");
        campaign.overlayUrl = json.optString("overlay_url");
        campaign.overlayDimensionRatio = json.optDouble("overlay_dimension_ratio", 0);
        campaign.interstitialBaseUrl = json.optString("interstitial_base_url");
        campaign.viewabilityAction = json.optString("viewability_action");
        campaign.campaignFormUrl = json.optString("campaign_form_url");
        // A campaign without creative_type is treated as a plain video.
        campaign.creativeType = json.optString("creative_type", "video");
        campaign.nielsenInfo = json.optString("nielsen_url", null);
        // optJSONObject gives null for a missing key or a non-object value, and in both cases
        // gestures becomes null.
        JSONObject gestures = json.optJSONObject("gestures");
        campaign.gestures = gestures == null ? null : gestures.toString();
        // parseTrackers returns an empty map for a missing trackers object, so getTrackers is safe
        // to iterate.
        campaign.trackers = parseTrackers(json.optJSONObject("trackers"));
        JSONArray actions = json.optJSONArray("extra_actions");
        // The null check is part of the loop condition, so a missing array adds nothing and the
        // list stays empty. Items are added in response order.
        for (int i = 0; actions != null && i < actions.length(); i++) {
            campaign.videoExtraActions.add(new ExtraAction(actions.optJSONObject(i)));
        }
        JSONArray hotspots = json.optJSONArray("hotspots");
        for (int i = 0; hotspots != null && i < hotspots.length(); i++) {
            campaign.hotspotList.add(new Hotspot(hotspots.optJSONObject(i)));
        }
        JSONArray cards = json.optJSONArray("cards");
        // Cards keep response order, which decides the winner in getCard when two cards share a
        // position.
        for (int i = 0; cards != null && i < cards.length(); i++) {
            campaign.cards.add(new AdCard(cards.optJSONObject(i)));
        }
        // campaignData is assigned before the call, so it is already in place when the campaign is
        // passed to applyMoatFromDetails. Without campaign_data, the campaign's own JSON is passed
        // instead.
        JSONObject data = json.optJSONObject("campaign_data");
        if (data != null) {
            campaign.campaignData = new CampaignData(data);
            MoatDataParser.applyMoatFromDetails(campaign);
        } else {
            MoatDataParser.applyMoatFromJson(campaign, json);
        }
        return campaign;
    }

    /**
     * Package-visible so AdCard can parse its trackers the same way. A key whose value is not an
     * array maps to an empty list, and optString turns non-string items into text. Example:
     * {"start":["a","b"],"x":5} gives start→[a, b] and x→[].
     */
    static Map<String, List<String>> parseTrackers(JSONObject json) {
        Map<String, List<String>> trackers = new HashMap<String, List<String>>();
        if (json == null) {
            return trackers;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            List<String> urls = new ArrayList<String>();
            JSONArray array = json.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                urls.add(array.optString(i));
            }
            trackers.put(key, urls);
        }
        return trackers;
    }

    /**
     * Example: network "net" and offer "42" give net_42.mp4, the name getVideoUrl looks for.
     */
    public String getVideoFileName(String networkName) {
        return networkName + "_" + offerId + ".mp4";
    }

    /**
     * The downloaded file when it is in the folder, else the video's URL.
     */
    public String getVideoUrl(Context context, String folder, String networkName) {
        // Only existence is checked, so any file already under that name is used.
        File file = new File(folder, getVideoFileName(networkName));
        return file.exists() ? file.getAbsolutePath() : videoUrl;
    }

    public String getRemoteVideoUrl() {
        return videoUrl;
    }

    /**
     * The card at a position: 1 the start card, 2 the end card; null when the campaign has none.
     */
    public AdCard getCard(int position) {
        // A linear scan; the first card with a matching position wins.
        for (AdCard card : cards) {
            if (card.getCardPosition() == position) {
                return card;
            }
        }
        return null;
    }

    public String getOfferId() {
        return offerId;
    }

    public double getVc() {
        return vc;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getSkip() {
        return skip;
    }

    /**
     * Replaces the parsed skip value, including a -1 that marked the ad as unskippable.
     */
    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getGratificationTime() {
        return gratificationTime;
    }

    public String getGratificationMessage() {
        return gratificationMessage;
    }

    public boolean isGratified() {
        return gratified;
    }

    public void setGratified(boolean gratified) {
        this.gratified = gratified;
    }

    public String getVideoClickUrl() {
        return videoClickUrl;
    }

    public String getResponse() {
        return response;
    }

    public boolean is360() {
        return is360;
    }

    public String getHapticEffect() {
        return hapticEffect;
    }

    public String getOverlayUrl() {
        return overlayUrl;
    }

    public double getOverlayDimensionRatio() {
        return overlayDimensionRatio;
    }

    public String getInterstitialBaseUrl() {
        return interstitialBaseUrl;
    }

    public String getViewabilityAction() {
        return viewabilityAction;
    }

    public String getCampaignFormUrl() {
        return campaignFormUrl;
    }

    public void setVideoPlaybackStatus(String videoPlaybackStatus) {
        this.videoPlaybackStatus = videoPlaybackStatus;
    }

    /**
     * The Nielsen measurement URL, null when the campaign is not measured.
     */
    public String getNielsenInfo() {
        return nielsenInfo;
    }

    /**
     * How the ad is played: "video" (the default), "vast" for the IMA web player, "vpaid".
     */
    public String getCreativeType() {
        return creativeType;
    }

    /**
     * The gesture schedule, {"gt": {"<ms>": {...}}}, null when the campaign asks for no gestures.
     */
    public String getGestures() {
        return gestures;
    }

    public List<ExtraAction> getVideoExtraActions() {
        return videoExtraActions;
    }

    public List<Hotspot> getHotspotList() {
        return hotspotList;
    }

    /**
     * The live map is returned, so a caller's changes show in the campaign.
     */
    public Map<String, List<String>> getTrackers() {
        return trackers;
    }

    /**
     * Null when the response had no campaign_data.
     */
    public CampaignData getCampaignData() {
        return campaignData;
    }

    public String getMoatPartnerId() {
        return moatPartnerId;
    }

    public void setMoatPartnerId(String moatPartnerId) {
        this.moatPartnerId = moatPartnerId;
    }

    public Map<String, String> getMoatAdIds() {
        return moatAdIds;
    }

    public void setMoatAdIds(Map<String, String> moatAdIds) {
        this.moatAdIds = moatAdIds;
    }
}
