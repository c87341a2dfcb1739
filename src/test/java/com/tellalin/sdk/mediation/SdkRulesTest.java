/*
 * Robolectric tests for several SDK rules. Mediation responses are parsed into ordered network
 * descriptions, and networks are built from them. Notifications are filtered by platform, app
 * version, country and days since last seen. Shakes are detected from accelerometer readings, Moat
 * fields are read from campaign JSON, and the ad id is hidden under GDPR. The notification and
 * GDPR tests go through the shared Store singleton, so values written there (last seen, ad id) are
 * what the code under test reads back.
 */
package com.tellalin.sdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.adnetworks.S2SAdNetwork;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.gesture.SwipeInfo;
import com.tellalin.sdk.listeners.MotionCallback;
import com.tellalin.sdk.listeners.MotionSensorManager;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.notification.TellalinNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /**
     * Robolectric's application context, passed to every SDK call and used as the Store key.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mediationKeepsPriorityOrderAndDiscardsBadEntries() throws Exception {
        // The JSON uses single quotes, which org.json accepts. There are four entries: a valid S2S
        // one with padded strings, a Custom one whose top-level className differs from the one
        // inside custom_data, one with only a non-numeric adFormat, and an empty object. Only the
        // first two are expected to survive, in their original order.
        String response = "{'status':'1','others':{'Networks':["
                + "{'Tellalin':{'integration_type':'S2S','id':'1','adFormat':'1','timeout':'30','responseFormat':1,"
                + "'requestUrl':' http://ads/one ','comscore_client_id':' cs '}},"
                + "{'Custom':{'className':'com.example.Missing','integration_type':'SDK','id':'2','adFormat':'2','incent':1,"
                + "'custom_data':\"{'className':'com.tellalin.sdk.adnetworks.S2SAdNetwork'}\"}},"
                + "{'Bad':{'adFormat':'video'}}, {}]}}";
        List<AdNetworkInfo> infos = MediationLoader.parseMediationResponse(context, response);

        assertEquals(2, infos.size());
        AdNetworkInfo first = infos.get(0);
        assertEquals("Tellalin", first.getName());
        // The timeout '30' comes back as 30000, so it is stored in milliseconds.
        assertEquals(30000, first.getCachingTimeOut());
        // requestUrl and comscore_client_id are expected to be trimmed.
        assertEquals("http://ads/one", first.getRequestUrl());
        assertEquals("cs", first.getComScorePartnerId());
        assertEquals(1, first.getResponseFormat());
        assertEquals(1, infos.get(1).getIsIncent());
        List<AdNetwork> networks = MediationLoader.createNetworks(context, infos);
        assertEquals(2, networks.size());
        // The built network takes its class from custom_data, while its info keeps the entry name
        // "Custom".
        assertTrue(networks.get(1) instanceof S2SAdNetwork);
        assertEquals("Custom", networks.get(1).getAdNetworkInfo().getName());

        // A status other than '1', a missing Networks array, and a non-object others must each
        // throw TellalinException.
        for (String failing : new String[] {"{'status':'0','message':'bad key','others':{'Networks':[]}}",
                "{'status':'1','others':{}}", "{'status':'1','others':'not json'}"}) {
            try {
                MediationLoader.parseMediationResponse(context, failing);
                fail(failing);
            } catch (TellalinException expected) {
            }
        }
        // An empty response gives an empty list rather than an exception.
        assertTrue(MediationLoader.parseMediationResponse(context, "").isEmpty());
    }

    @Test
    public void notificationsAreFilteredByPlatformVersionCountryAndLastSeen() throws Exception {
        // With a fixed US locale, matching lower-case 'us' against the device country is
        // predictable.
        Locale.setDefault(Locale.US);
        // Last seen is three days plus one second ago, so it counts as 3 days. Entry 0
        // (non-numeric min), 1 (iOS), 2 (version 2.0), 3 (ZZ only), 5 (needs 4 days) and 6 (at
        // most 2) are expected to drop. Only entry 4 matches min=max=3.
        Store.getInstance(context).setLastSeen(System.currentTimeMillis() - 3 * 86400000L - 1000);
        String json = "[{'id':'0','last_seen_min_days':'three'},{'id':'1','platform':'iOS'},{'id':'2','platform':'Android','app_version':'2.0'},"
                + "{'id':'3','country':['ZZ']},{'id':'4','country':['ZZ','us'],'app_version':'1.0','last_seen_min_days':'3',"
                + "'last_seen_max_days':'3','header':'Welcome back','insertdatetime':'2025-05-01 12:30:00'},"
                + "{'id':'5','last_seen_min_days':'4'},{'id':'6','last_seen_max_days':'2'}]";
        List<TellalinNotification> kept = NotificationParser.parseNotifications(json, context);

        assertEquals(1, kept.size());
        assertEquals("4", kept.get(0).getId());
        assertEquals("Welcome back", kept.get(0).getHeader());
        // Each kept notification is stamped with the app UUID held in Store.
        assertEquals(Store.getInstance(context).getAppUuid(), kept.get(0).getAppUuid());
        // insertdatetime is read as local time in the default zone and returned as an
        // epoch-millisecond string. Calendar.MAY is used because GregorianCalendar months are
        // zero-based.
        assertEquals(Long.toString(new GregorianCalendar(2025, Calendar.MAY, 1, 12, 30).getTimeInMillis()), kept.get(0).getInsertTime());
        try {
            NotificationParser.parseNotifications("{not a list", context);
            fail();
        } catch (TellalinException expected) {
        }
    }

    @Test
    public void shakeIsMeasuredBetweenReadingsAtLeast100MillisecondsApart() {
        // A shadow accelerometer is registered so MotionSensorManager finds one when it starts.
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        final List<Long> shakes = new ArrayList<>();
        // A one-element array lets the anonymous callback record the current fake time.
        final long[] now = new long[1];
        new MotionSensorManager().start(context, new MotionCallback() {
            public void onShake() { shakes.add(now[0]); }
            public void onTilt(int angle) { }
            public void onSwipe(SwipeInfo swipe) { }
        });
        // At 1605 ms x jumps from 0 to 30, but that is only 5 ms after 1600, so it is not
        // compared. At 1710 ms the reading is 110 ms after the last compared one (x=0), so the
        // change of 30 counts as the only shake.
        long[] millis = {1000, 1600, 1605, 1710};
        float[] x = {0, 0, 30, 30};
        for (int i = 0; i < millis.length; i++) {
            now[0] = millis[i];
            // Sensor timestamps are in nanoseconds, hence the factor of 1000000.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {x[i], 0, 0}).setTimestamp(millis[i] * 1000000L).build());
        }

        assertEquals(Arrays.asList(1710L), shakes);
    }

    @Test
    public void moatFieldsComeFromCampaignJsonOrItsCampaignData() throws Exception {
        // Value and key are trimmed. analytics_data is a JSON string inside JSON, and its empty
        // level3 is dropped, leaving 2 ids.
        AdCampaign fromJson = AdCampaign.fromJson(new JSONObject("{'offer_id':'1','analytics':' MOATANALYTICS ',"
                + "'analytics_key':' partner ','analytics_data':\"{'level1':'a','slicer2':'b','level3':''}\"}"));
        assertEquals("partner", fromJson.getMoatPartnerId());
        assertEquals(2, fromJson.getMoatAdIds().size());
        assertEquals("b", fromJson.getMoatAdIds().get("slicer2"));

        // These fields may sit under campaign_data. moat_vast_ids there overrides the zMoatVASTIDs
        // value from analytics_data ('old' becomes 'new').
        AdCampaign fromData = AdCampaign.fromJson(new JSONObject("{'offer_id':'2','campaign_data':{'analytics':'MOATANALYTICS',"
                + "'analytics_key':'p2','analytics_data':\"{'level1':'x','zMoatVASTIDs':'old'}\",'moat_vast_ids':'new'}}"));
        assertEquals("p2", fromData.getMoatPartnerId());
        assertEquals("new", fromData.getMoatAdIds().get("zMoatVASTIDs"));

        // Empty analytics_data gives a null map, while the partner id is still read.
        AdCampaign noData = AdCampaign.fromJson(new JSONObject("{'analytics':'MOATANALYTICS','analytics_key':'p3','analytics_data':'{}'}"));
        assertEquals("p3", noData.getMoatPartnerId());
        assertEquals(null, noData.getMoatAdIds());
    }

    @Test
    public void adIdIsHiddenWhileGdprRestricts() {
        Store store = Store.getInstance(context);
        store.setAdId("ad-123");
        TellalinAds.ConsentInfo consent = new TellalinAds.ConsentInfo();
        consent.setGDPRApplicable(true);
        // With GDPR applicable and no consent, getAdId returns an empty string.
        TellalinAds.setDataAccessConsent(consent);
        assertEquals("", store.getAdId());
        // Changing the same ConsentInfo after it was passed is expected to take effect without
        // calling setDataAccessConsent again.
        consent.setGDPRConsentAvailable(true);
        assertEquals("ad-123", store.getAdId());
    }
}
