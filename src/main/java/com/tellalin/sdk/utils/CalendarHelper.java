/*
 * Fills the system calendar's insert screen with an ad's event and starts it. The title falls back
 * to the summary, and the location is passed as is. The begin time is required, and the end time
 * is added only when it is present. Each time is parsed by trying two patterns in turn.
 */
package com.tellalin.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.tellalin.sdk.models.CalendarEvent;
import com.tellalin.util.StringHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens the calendar app's new-event screen filled with an ad's event; its content stands in for
 * an empty description. Times are read as "2026-12-24T18:00:00" or "2026-12-24 18:00", in the
 * event's time zone.
 */
public class CalendarHelper {

    /**
     * Returns the first pattern's result that succeeds. For example, "2026-12-24 18:00" fails the
     * first pattern and is read by the second. If both fail, the last ParseException is thrown.
     */
    private static long parse(String time, TimeZone timeZone) throws ParseException {
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm"};
        ParseException failure = null;
        for (String pattern : formats) {
            // A new formatter is made for each attempt, so no state is shared. Locale.ENGLISH
            // keeps parsing the same whatever the device locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setTimeZone(timeZone);
            try {
                return format.parse(time).getTime();
            } catch (ParseException e) {
                failure = e;
            }
        }
        // This is reached only if both patterns failed, so failure holds the second pattern's
        // exception.
        throw failure;
    }

    public static void addCalendarEvent(Context context, CalendarEvent event) throws ParseException {
        // Only a null title falls back to the summary; an empty title is kept. A begin time that
        // cannot be parsed throws here, before any activity starts.
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.getTitle() != null ? event.getTitle() : event.getSummary())
                .putExtra(CalendarContract.Events.DESCRIPTION, StringHelper.isNotEmpty(event.getDescription())
                        ? event.getDescription() : event.getContent())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parse(event.getStart(), event.getTimeZone()));
        if (event.getEnd() != null && event.getEnd().length() > 0) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parse(event.getEnd(), event.getTimeZone()));
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // If no app handles the insert intent, the ActivityNotFoundException is not caught here
        // and reaches the caller.
        context.startActivity(intent);
    }
}
