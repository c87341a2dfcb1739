/*
 * Turns ad requests, given as URL-like strings or calendar JSON, into Android intents and starts
 * them: dialing, SMS, mail and shares, calendar events, camera, media playback, links and intent:
 * URIs. Every launch uses startActivityForResult with request code 100 when the context is a
 * TellalinAdActivity, and otherwise FLAG_ACTIVITY_NEW_TASK. The three mail and share entry points
 * parse their parameters into shared fields, download a file= URL with AssetDownloader when one is
 * given, and then call sendWithAttachment. That method builds the send intent through buildIntent
 * and, for a file, waits for the media scanner to supply a content Uri before it shows a chooser
 * on the main thread. downloadPicture saves a remote image into the public Pictures folder on a
 * background thread. Failures end in a log line or a toast rather than a thrown exception, except
 * in dialNumber, which catches nothing.
 */
package com.tellalin.nexagemraid.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.tellalin.nexagemraid.feature.AdSettings;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.CalendarEvent;
import com.tellalin.sdk.net.AssetDownloader;
import com.tellalin.sdk.net.AssetDownloader.DownloadCallback;
import com.tellalin.sdk.utils.CalendarHelper;
import com.tellalin.sdk.utils.DeviceInfo;
import com.tellalin.sdk.utils.FileDeleter;
import com.tellalin.util.StringHelper;
import com.tellalin.sdk.utils.ToastUtils;
import com.tellalin.sdk.utils.UrlUtils;
import com.tellalin.sdk.utils.ValidationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Has no synchronization. The string fields are written by the mail and share entry points and
 * read again inside download callbacks, so an attachment send uses whatever those fields hold when
 * its download finishes, not when it started.
 */
public class ShareLauncher {

    /**
     * Chooses how each intent is launched. A TellalinAdActivity starts it for a result, while any
     * other Context, which may not be an Activity, needs FLAG_ACTIVITY_NEW_TASK to start an
     * activity.
     */
    private final Context context;
    /**
     * Feature switches, checked before dialing, calendar, picture saving and SMS; mail, share,
     * camera, media, links and intent: URIs launch without a check.
     */
    private final AdSettings settings;
    /**
     * These fields outlive a single call, but each mail or share starts with its subject, body and
     * file empty.
     */
    private String recipient = "", subject = "", body = "", filePath = "", targetPackage = "";

    public ShareLauncher(Context context, AdSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Builds the ACTION_SEND intent used by every mail and share path. A non-empty recipient makes
     * it an email of type message/rfc822, whose address is the text between the first and second
     * colon: "mailto:x" gives "x", and a recipient with no colon gives an empty address. Otherwise
     * the type stays text/plain. A non-empty package limits delivery to that one app, and the
     * read-URI grant lets the receiver open an attached stream.
     */
    private Intent buildIntent(String recipient, String subject, String body, String targetPackage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String type = "text/plain";

        if (StringHelper.isNotEmpty(recipient)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient.contains(":") ? recipient.split(":")[1] : ""});
            type = "message/rfc822";
        } else {
            intent = new Intent(Intent.ACTION_SEND);
        }

        intent.setType(type);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        if (StringHelper.isNotEmpty(targetPackage)) {
            intent.setPackage(targetPackage);
        }

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    /**
     * Reads 1024-byte chunks and writes exactly the count each read returned, stopping when read
     * returns -1. Neither stream is closed here; the caller's try-with-resources closes both. A
     * read or write error is logged and rethrown unchecked, so savePicture takes its failure
     * branch.
     */
    private void copyStream(InputStream in, OutputStream os) {
        try {
            byte[] bytes = new byte[1024];
            for (int c; (c = in.read(bytes, 0, 1024)) != -1; ) {
                os.write(bytes, 0, c);
            }
        } catch (Throwable e) {
            // A partial copy fails the save, which savePicture reports.
            Logger.printStackTrace("Error saving picture: ", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Launches the intent from buildIntent. With a file path, the type becomes image/jpeg unless
     * buildIntent already made an email, and the file goes to the media scanner first, because
     * EXTRA_STREAM is filled with the content Uri the scan returns. Without a path the intent
     * starts directly, with no chooser.
     */
    private void sendWithAttachment(String recipient, String subject, String body, String filePath, String targetPackage) {
        Intent intent = buildIntent(recipient, subject, body, targetPackage);

        if (StringHelper.isNotEmpty(filePath)) {
            if (!intent.getType().equals("message/rfc822")) {
                intent.setType("image/jpeg");
            }

            final File requestFile = new File(filePath);
            // The scan is asynchronous, so this method returns before the chooser appears. Android
            // passes a null Uri to this callback when a scan fails, and that value is still put as
            // the stream.
            MediaScannerConnection.scanFile(context, new String[]{requestFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, final Uri uri) {
                    // The scan callback reaches the UI thread through an Activity, or else through
                    // the main looper.
                    ValidationUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only ActivityNotFoundException is caught here, so the user sees a
                            // toast when no app accepts the share.
                            try {
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                if (context instanceof TellalinAdActivity) {
                                    ((TellalinAdActivity) context).startActivityForResult(Intent.createChooser(intent, "Choose app to share"), 100);
                                } else {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(Intent.createChooser(intent, "Choose app to share"));
                                }
                            } catch (ActivityNotFoundException ex) {
                                ToastUtils.showToast(context, "Share activity not found");
                            }
                        }
                    }, context instanceof Activity ? (Activity) context : null);
                }
            });
        } else {
            // Without a file there is no chooser, so the system resolves the send intent itself,
            // or asks the user when several apps match.
            if (context instanceof TellalinAdActivity) {
                ((TellalinAdActivity) context).startActivityForResult(intent, 100);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Returns the TellalinAd folder under the public Pictures directory and creates it when
     * needed. mkdirs returns false both when creation fails and when the folder already exists, so
     * only a false result paired with a missing folder counts as failure. Returns null when
     * storage is not in the read/write "mounted" state (a read-only "mounted_ro" state also fails)
     * or when the folder cannot be made.
     */
    private File getPictureDirectory() {
        File mediaStorageDir = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TellalinAd");
            if (!mediaStorageDir.mkdirs()) {
                if (!mediaStorageDir.exists()) {
                    Logger.e("Failed to create camera directory");
                    return null;
                }
            }
        } else {
            Logger.e("External storage is not mounted READ/WRITE.");
        }
        return mediaStorageDir;
    }

    @SuppressLint("SimpleDateFormat")
    private void savePicture(String urlString) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        // The name is "img", then the local time as year-month-day-hourminutesecond, then ".png".
        // The extension is fixed whatever format the URL serves.
        String fileName = getPictureDirectory() + "/img" + df.format(new Date()) + ".png";
        Logger.d("Saving image into: " + fileName);
        try {
            File f = new File(fileName);
            // This opens a network stream, which is why downloadPicture runs it on its own thread.
            try (InputStream in = new URL(urlString).openStream(); OutputStream out = new FileOutputStream(f)) {
                copyStream(in, out);
            }
            // The success toast comes only from this scan callback, after the file is written and
            // indexed. The "Saved image successfully" log line is written earlier, as soon as the
            // scan is requested.
            MediaScannerConnection.scanFile(context, new String[]{f.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Logger.d("File saves successfully to " + path + ":" + uri);
                    ToastUtils.showToast(context, "Picture Saved !");
                }
            });
            Logger.d("Saved image successfully");
        } catch (Throwable e) {
            ToastUtils.showToast(context, "Failed to save picture ! " + ((e != null) ? e.getMessage() : ""));
            Logger.printStackTrace("Not able to save image due to invalid URL: ", e);
        }
    }

    /**
     * Starts the system image-capture screen without EXTRA_OUTPUT, so no destination file is
     * requested. A launch error, such as no camera app, is only logged.
     */
    public void openCamera() {
        try {
            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (context instanceof TellalinAdActivity) {
                ((TellalinAdActivity) context).startActivityForResult(imageCaptureIntent, 100);
            } else {
                imageCaptureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(imageCaptureIntent);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * ACTION_DIAL only fills the number into the dialer and does not place a call. This runs only
     * when telephone support is on, and it catches nothing, so a launch error reaches the caller.
     */
    public final void dialNumber(String url) {
        if (settings.isTelSupported()) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            if (context instanceof TellalinAdActivity) {
                ((TellalinAdActivity) context).startActivityForResult(intent, 100);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Parses action as an intent: URI and launches it only if some activity resolves it. A parse
     * or launch exception falls back to opening fallbackUrl with ACTION_VIEW. An intent that
     * parses but does not resolve is only logged and does not use the fallback.
     */
    public void openHtmlCardAction(String action, String fallbackUrl) {
        if (!StringHelper.isNotEmpty(action)) {
            return;
        }

        try {
            Intent intent = Intent.parseUri(action, Intent.URI_INTENT_SCHEME);
            if (intent != null) {
                // Requiring CATEGORY_BROWSABLE and clearing the component make resolution
                // implicit, so only activities that accept browsable intents can receive this one.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                // setSelector exists from API 15, so on older devices any selector in the URI
                // stays.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                // Removing these grant flags means the launched app gets no read, write,
                // persistable or prefix access to URIs carried in the intent.
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            }
            if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
                if (context instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) context).startActivityForResult(intent, 100);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else {
                Logger.i("Invalid html card action!");
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
            if (!StringHelper.isNotEmpty(fallbackUrl)) {
                Logger.e("HTML card fallback URL is empty");
                return;
            }
            Logger.i("HTML card fallback URL is: " + fallbackUrl);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(fallbackUrl));
                if (context instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) context).startActivityForResult(intent, 100);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (Throwable ex) {
                Logger.i("html card Could not start Activity for " + fallbackUrl);
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    public void addCalendarEvent(String details) {
        if (!StringHelper.isNotEmpty(details)) {
            return;
        }

        try {
            if (!settings.isCalendarSupported()) {
                return;
            }

            // Strips escaping so the text parses as plain JSON: every backslash is removed, and an
            // object wrapped in quotes, such as "{...}", loses those quotes.
            details = details.replace("\\", "").replace("\"{", "{").replace("}\"", "}");
            JSONObject jsonObject = new JSONObject(details);
            // The JSON "description" becomes the event title and "summary" becomes its body text,
            // with "Untitled" and "unknown" as defaults for title and location.
            String title = jsonObject.optString("description", "Untitled");
            String location = jsonObject.optString("location", "unknown");
            String content = jsonObject.optString("summary");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && DeviceInfo.hasPermission(context, "android.permission.WRITE_CALENDAR")) {
                String[] formats = new String[]{"yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ssZ"};
                String[] times = new String[]{jsonObject.getString("start"), jsonObject.optString("end")};

                long startTime = 0, endTime = 0;

                for (int i = 0; i < times.length; i++) {
                    String time = times[i];
                    if (!TextUtils.isEmpty(time)) {
                        // Removes the colon from a trailing UTC offset so the Z pattern letter can
                        // read it; for example, "+05:30" at the end becomes "+0530".
                        time = time.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");

                        // Tries the minutes-only pattern first and then the one with seconds; the
                        // first pattern that parses wins. A time matching neither stays 0, and
                        // each failed attempt is logged.
                        for (String format : formats) {
                            SimpleDateFormat dateFormat;
                            try {
                                dateFormat = new SimpleDateFormat(format);
                                if (i == 0) {
                                    startTime = dateFormat.parse(time).getTime();
                                } else {
                                    endTime = dateFormat.parse(time).getTime();
                                }
                                break;
                            } catch (Throwable e) {
                                Logger.printStackTrace(e);
                            }
                        }
                    }
                }

                Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");
                intent.putExtra(CalendarContract.Events.TITLE, title);
                intent.putExtra(CalendarContract.Events.DESCRIPTION, content);
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);

                // A value of 0 means the time was missing or unparsed, so that extra is left out
                // of the intent.
                if (startTime > 0) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
                }
                if (endTime > 0) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
                }

                if (context instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) context).startActivityForResult(intent, 100);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else {
                String start = jsonObject.optString("start", "").trim();
                String end = jsonObject.optString("end", "").trim();

                // Splitting on "T" and then before the offset's sign assumes a form like
                // "2020-01-01T10:00-05:00". It gives date "2020-01-01", time "10:00" and zone
                // "GMT-05:00". A start without "T", or without an offset after the time, throws,
                // and the catch shows the failure toast.
                String[] startdatetime = start.split("T");
                String[] endDateTime = end.split("T");

                String startDate = startdatetime[0];
                String endDate = endDateTime[0];

                String[] startTime = startdatetime[1].split("(?=[-+])");
                // An event without an end is saved without one.
                String[] endTime = end.isEmpty() ? new String[]{""} : endDateTime[1].split("(?=[-+])");
                // The zone comes from the start's offset alone; for example, "-05:00" gives
                // "GMT-05:00". The end's offset is dropped, so the end time is read in the start's
                // zone.
                TimeZone timeZone = TimeZone.getTimeZone("GMT" + startTime[1]);

                // Joins date and time with a space, so the start reads like the date followed by "
                // 10:00". An empty end stays empty.
                start = startDate + " " + startTime[0];
                end = end.isEmpty() ? end : endDate + " " + endTime[0];

                CalendarEvent calendarEvent = new CalendarEvent();
                calendarEvent.setTitle(title);
                calendarEvent.setContent(content);

                //Add empty description & summary
                calendarEvent.setDescription("");
                calendarEvent.setSummary("");
                calendarEvent.setStart(start);
                calendarEvent.setEnd(end);
                calendarEvent.setLocation(location);
                calendarEvent.setTimeZone(timeZone);

                //Insert calendar event
                CalendarHelper.addCalendarEvent(context, calendarEvent);
            }
        } catch (Throwable e) {
            // The cause of the failure is neither logged nor shown.
            ToastUtils.showToast(context, "Failed to save event ! ");
        }
    }

    public void playVideo(String url) {
        if (!StringHelper.isNotEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");

            if (context instanceof TellalinAdActivity) {
                ((TellalinAdActivity) context).startActivityForResult(intent, 100);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    public void playAudio(String url) {
        if (!StringHelper.isNotEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "audio/*");

            if (context instanceof TellalinAdActivity) {
                ((TellalinAdActivity) context).startActivityForResult(intent, 100);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Sets data only, with no type, so the handler is chosen from the URL's scheme and content.
     * Errors are only logged.
     */
    public void openLink(String url) {
        if (!StringHelper.isNotEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            if (context instanceof TellalinAdActivity) {
                ((TellalinAdActivity) context).startActivityForResult(intent, 100);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Runs savePicture on a new plain thread for each call, because it does network and file I/O.
     * Nothing is returned, and the outcome shows only as toasts and logs. The method does nothing
     * when picture saving is off.
     */
    public void downloadPicture(final String url) {
        if (!StringHelper.isNotEmpty(url)) {
            return;
        }
        if (settings.isStorePictureSupported()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        savePicture(url);
                    } catch (Throwable e) {
                        Logger.printStackTrace("Could not save picture", e);
                    }
                }
            }).start();
        }
    }

    /**
     * Only sms: and smsto: URLs are launched, and the scheme is compared without regard to case;
     * any other scheme is skipped without a log line.
     */
    public void sendSms(String url) {
        if (!StringHelper.isNotEmpty(url)) {
            return;
        }
        try {
            if (!settings.isSmsSupported()) {
                return;
            }
            Uri parsedUrl = Uri.parse(url);
            Intent intent;

            if ("sms".equalsIgnoreCase(parsedUrl.getScheme())) {
                if (url.contains("//")) {
                    parsedUrl = Uri.parse(url.replace("//", ""));
                }

                intent = new Intent(Intent.ACTION_SENDTO, parsedUrl);
                if (context instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) context).startActivityForResult(intent, 100);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else if ("smsto".equalsIgnoreCase(parsedUrl.getScheme())) {
                if (url.contains("//")) {
                    parsedUrl = Uri.parse(url.replace("//", ""));
                }

                intent = new Intent(Intent.ACTION_SENDTO, parsedUrl);
                if (context instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) context).startActivityForResult(intent, 100);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Parses a mailto-style URL. The part before the first "?" is decoded into the recipient, and
     * subject=, body= and file= parameters after it fill the other fields. For example,
     * "mailto:x?subject=Hi&body=A%20B" gives recipient "mailto:x", subject "Hi" and body "A B";
     * buildIntent later keeps only "x". Text after a second "?" is dropped.
     */
    public void sendEmail(String url) {
        if (!StringHelper.isNotEmpty(url)) {
            return;
        }
        try {
            String[] attributes = url.split("\\?");

            if (attributes.length > 0) {
                recipient = URLDecoder.decode(attributes[0].trim(), "UTF-8");
                // Resets subject, body and file so nothing carries over from an earlier call.
                // targetPackage is left as is, but this path passes null for it anyway.
                subject = body = filePath = "";
                if (attributes.length > 1) {
                    String parameters = attributes[1].trim();
                    if (StringHelper.isNotEmpty(parameters)) {
                        String[] parametersString = parameters.split("&");
                        if (parametersString.length > 0) {
                            for (String parameter : parametersString) {
                                // A parameter matches when it contains the key anywhere, and its
                                // value is everything after the key; the offsets 8 and 5 are the
                                // lengths of "subject=" and of "body=" or "file=". When a key
                                // repeats, the last match wins.
                                if (parameter.contains("subject=")) {
                                    subject = URLDecoder.decode(parameter.substring(parameter.indexOf("subject=") + 8, parameter.length()), "UTF-8");
                                }
                                if (parameter.contains("body=")) {
                                    body = URLDecoder.decode(parameter.substring(parameter.indexOf("body=") + 5, parameter.length()), "UTF-8");
                                }
                                if (parameter.contains("file=")) {
                                    filePath = URLDecoder.decode(parameter.substring(parameter.indexOf("file=") + 5, parameter.length()), "UTF-8");
                                }
                            }
                        }
                    }
                }
            }

            // Only a file value that is a valid URL is downloaded; any other value is ignored and
            // the mail goes without an attachment.
            if (StringHelper.isNotEmpty(filePath) && UrlUtils.isValidUrl(filePath)) {
                String downloadDir = FileDeleter.getDownloadDirectory(AdManager.getInstance().getApplicationId());
                String fileName = FileDeleter.getFileName(filePath, "TELLALIN");

                // onSuccess is cast to the saved file's path and onFailure to a reason string.
                // Either way a mail is sent, with the file or without it.
                AssetDownloader downloader = new AssetDownloader(context, filePath, fileName, downloadDir, new DownloadCallback() {
                    @Override
                    public void onProgress(double value) {
                    }

                    @Override
                    public void onFailure(Object object) {
                        onAttachmentFailed((String) object);
                    }

                    public void onAttachmentReady(String filePath) {
                        sendWithAttachment(recipient, subject, body, filePath, null);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        onAttachmentReady((String) object);
                    }

                    public void onAttachmentFailed(String failureReason) {
                        Logger.d("Failed to download attachment" + failureReason);
                        sendWithAttachment(recipient, subject, body, null, null);
                    }
                });
                downloader.execute();
            } else {
                sendWithAttachment(recipient, subject, body, null, null);
            }
        } catch (Throwable e) {
            Logger.printStackTrace("Send Mail Failed", e);
        }
    }

    /**
     * Shares body text and an optional downloaded file with the fixed package set below. The text
     * between the first and second colon holds body= and file= parameters joined by "&". A URL
     * with no colon has no second part, so the index throws and the attempt is only logged.
     */
    public void shareToWhatsApp(String url) {
        if (!StringHelper.isNotEmpty(url)) {
            return;
        }
        try {
            targetPackage = "com.whatsapp";
            // targetPackage stays set after this call, but the other mail paths pass null rather
            // than reading it.
            body = filePath = "";
            String[] attributes = url.split(":");

            if (attributes.length > 0) {
                String parameters = attributes[1].trim();
                if (StringHelper.isNotEmpty(parameters)) {
                    String[] parametersString = parameters.split("&");
                    if (parametersString.length > 0) {
                        for (String parameter : parametersString) {
                            if (parameter.contains("body=")) {
                                body = URLDecoder.decode(parameter.substring(parameter.indexOf("body=") + 5, parameter.length()), "UTF-8");
                            }
                            if (parameter.contains("file=")) {
                                filePath = URLDecoder.decode(parameter.substring(parameter.indexOf("file=") + 5, parameter.length()), "UTF-8");
                            }
                        }
                    }
                }
            }

            if (StringHelper.isNotEmpty(filePath) && UrlUtils.isValidUrl(filePath)) {
                String downloadDir = FileDeleter.getDownloadDirectory(AdManager.getInstance().getApplicationId());
                String fileName = FileDeleter.getFileName(filePath, "TELLALIN");
                AssetDownloader downloader = new AssetDownloader(context, filePath, fileName, downloadDir, new DownloadCallback() {
                    @Override
                    public void onProgress(double value) {
                    }

                    @Override
                    public void onFailure(Object object) {
                        onAttachmentFailed((String) object);
                    }

                    public void onAttachmentReady(String filePath) {
                        // With an empty recipient, buildIntent keeps text/plain, and the file path
                        // then switches the type to image/jpeg. The subject is always empty here.
                        sendWithAttachment("", "", body, filePath, targetPackage);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        onAttachmentReady((String) object);
                    }

                    public void onAttachmentFailed(String failureReason) {
                        Logger.d("Failed to download attachment" + failureReason);
                        sendWithAttachment("", "", body, null, targetPackage);
                    }
                });
                downloader.execute();
            } else {
                sendWithAttachment("", "", body, null, targetPackage);
            }
        } catch (Throwable e) {
            Logger.printStackTrace("Send Mail Failed", e);
        }
    }

    /**
     * Parses like shareToWhatsApp, taking body= and file= between the first and second colon. It
     * passes no recipient and no package, so the result is a plain-text send that any app
     * accepting ACTION_SEND may handle.
     */
    public void sendPlainEmail(String url) {
        if (!StringHelper.isNotEmpty(url)) {
            return;
        }
        try {
            body = filePath = "";
            String[] attributes = url.split(":");
            if (attributes.length > 0) {
                String parameters = attributes[1].trim();
                if (StringHelper.isNotEmpty(parameters)) {
                    String[] parametersString = parameters.split("&");
                    if (parametersString.length > 0) {
                        for (String parameter : parametersString) {
                            if (parameter.contains("body=")) {
                                body = URLDecoder.decode(parameter.substring(parameter.indexOf("body=") + 5, parameter.length()), "UTF-8");
                            }
                            if (parameter.contains("file=")) {
                                filePath = URLDecoder.decode(parameter.substring(parameter.indexOf("file=") + 5, parameter.length()), "UTF-8");
                            }
                        }
                    }
                }
            }

            if (StringHelper.isNotEmpty(filePath) && UrlUtils.isValidUrl(filePath)) {
                String downloadDir = FileDeleter.getDownloadDirectory(AdManager.getInstance().getApplicationId());
                String fileName = FileDeleter.getFileName(filePath, "TELLALIN");
                AssetDownloader downloader = new AssetDownloader(context, filePath, fileName, downloadDir, new DownloadCallback() {
                    @Override
                    public void onProgress(double value) {
                    }

                    @Override
                    public void onFailure(Object object) {
                        onAttachmentFailed((String) object);
                    }

                    public void onAttachmentReady(String filePath) {
                        sendWithAttachment("", "", body, filePath, null);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        onAttachmentReady((String) object);
                    }

                    public void onAttachmentFailed(String failureReason) {
                        Logger.d("Failed to download attachment" + failureReason);
                        sendWithAttachment("", "", body, null, null);
                    }
                });
                downloader.execute();
            } else {
                sendWithAttachment("", "", body, null, null);
            }
        } catch (Throwable e) {
            // Parse, download-setup and launch errors all end here and are only logged.
            Logger.printStackTrace("Send Mail Failed", e);
        }
    }
}
