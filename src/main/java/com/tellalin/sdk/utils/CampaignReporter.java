package com.tellalin.sdk.utils;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.Calendar;

/**
 * Counts the SDK's campaigns shown today and this hour, and when the user last saw one; the counts
 * start again with each new day and hour.
 */
public class CampaignReporter {

    /**
     * Static and synchronized, so concurrent reports in this process cannot lose a count in the
     * read-then-write of the store.
     */
    public static synchronized void report(Context context, AdCampaign campaign) {
        Store store = Store.getInstance(context);
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_YEAR);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int daily = store.getLastDay() == day ? store.getDailyCount() + 1 : 1;
        // Resets when either the day or the hour changes: a count of 3 at 14:59 becomes 1 at
        // 15:00.
        int hourly = store.getLastDay() == day && store.getLastHour() == hour ? store.getHourlyCount() + 1 : 1;
        store.setLastDay(day);
        store.setLastHour(hour);
        store.setDailyCount(daily);
        store.setHourlyCount(hourly);
        store.setLastSeen(now.getTimeInMillis());
        Logger.i("campaign " + campaign.getOfferId() + " shown, " + daily + " today, " + hourly + " this hour");
    }
}
