/*
 * Turns one player event into a report row. The campaign's notice URL becomes the row's URL, and
 * the campaign id, event type and unit id are packed into the reason as a query-like string.
 */
package com.mintegral.msdk.videocommon.report;

import android.content.Context;

import com.mintegral.msdk.base.db.CommonDatabaseHelper;
import com.mintegral.msdk.base.db.ReportDao;
import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.base.entity.ReportData;
import com.mintegral.msdk.base.utils.DeviceUtils;
import com.mintegral.msdk.base.utils.SdkLog;

/**
 * Writes a play-event row: 1 started, 2 completed, 3 replay started, 4 replay completed.
 */
public class VideoReporter {

    public static final String KEY_PLAY_EVENT = "play_event";

    public static void reportPlayEvent(Context context, CampaignEx campaign, int type, String unitId) {
        // Without a context there is no database, and without a campaign there is no id, so the
        // event is dropped silently.
        if (context == null || campaign == null) {
            return;
        }
        try {
            int networkType = DeviceUtils.getNetworkType(context);
            // For campaign c1, type 2 and unit u1, the reason is cid=c1&type=2&unit_id=u1.
            ReportData data = new ReportData(KEY_PLAY_EVENT, networkType, campaign.getNoticeUrl(),
                    "cid=" + campaign.getId() + "&type=" + type + "&unit_id=" + unitId,
                    DeviceUtils.getNetworkTypeName(context, networkType));
            ReportDao.getInstance(CommonDatabaseHelper.getInstance(context)).insert(data);
        } catch (Exception e) {
            SdkLog.error("VideoReporter", "play event " + type + " not reported: " + e.getMessage());
        }
    }
}
