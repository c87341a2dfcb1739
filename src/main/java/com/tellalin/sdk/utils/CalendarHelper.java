package com.tellalin.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.tellalin.sdk.models.CalendarEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Opens the calendar app's new-event screen filled with an ad's event.
 */
public class CalendarHelper {

    public static void addCalendarEvent(Context context, CalendarEvent event) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(event.getTimeZone());
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.getTitle() != null ? event.getTitle() : event.getSummary())
                .putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, format.parse(event.getStart()).getTime());
        if (event.getEnd() != null && event.getEnd().length() > 0) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, format.parse(event.getEnd()).getTime());
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
