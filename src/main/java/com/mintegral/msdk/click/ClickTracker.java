/*
 * Sends a single default GET request to a tracking URL on a new thread and, when asked, records a
 * failure in the report table. The response status decides the outcome: below 400 ends quietly. A
 * status of 400 or more, or any exception, becomes a reason string that is logged. With
 * reportFailure and a context, that reason is also written as a tracking_failed row tagged with
 * the current network.
 */
package com.mintegral.msdk.click;

import android.content.Context;

import com.mintegral.msdk.base.db.CommonDatabaseHelper;
import com.mintegral.msdk.base.db.ReportDao;
import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.base.entity.ReportData;
import com.mintegral.msdk.base.utils.DeviceUtils;
import com.mintegral.msdk.base.utils.SdkLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a tracking URL on a worker thread. With reportFailure, a request that does not succeed
 * leaves a report row so it is not lost silently.
 */
public class ClickTracker {

    public static final String KEY_TRACKING_FAILED = "tracking_failed";
    private static final String TAG = "ClickTracker";

    /**
     * Returns at once and gives the caller no result. Each call starts its own thread, so several
     * tracked URLs complete in no fixed order.
     */
    public static void trackUrl(final Context context, final CampaignEx campaign, final String unitId, final String url,
                                final boolean followRedirects, final boolean reportFailure) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reason;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // With followRedirects false, a 3xx response is the final status and, being
                    // below 400, counts as success.
                    connection.setInstanceFollowRedirects(followRedirects);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    SdkLog.debug(TAG, "tracked " + url + " for unit " + unitId + ": " + status);
                    if (status < 400) {
                        return;
                    }
                    reason = "status " + status;
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of throwing.
                    reason = String.valueOf(e.getMessage());
                }
                SdkLog.error(TAG, "tracking failed " + url + ": " + reason);
                if (reportFailure && context != null) {
                    int networkType = DeviceUtils.getNetworkType(context);
                    ReportDao.getInstance(CommonDatabaseHelper.getInstance(context)).insert(new ReportData(
                            KEY_TRACKING_FAILED, networkType, url,
                            reason + (campaign != null ? "&cid=" + campaign.getId() : ""),
                            DeviceUtils.getNetworkTypeName(context, networkType)));
                }
            }
        }).start();
    }
}
