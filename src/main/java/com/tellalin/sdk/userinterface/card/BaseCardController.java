/*
 * Shared controller logic for ad cards. It turns a clicked URL into a phone, SMS, mail, intent,
 * WhatsApp, share or view launch, adds calendar events, fires tracking URLs and runs a countdown
 * with an optional haptic effect. handleClick picks an action from the URL scheme and passes it to
 * handleAction, which calls one private helper. The mail, WhatsApp and share paths parse their
 * parameters into shared fields, may download an attachment first, and end in shareWithFile.
 * Subclasses supply onTick and onTimerFinished, and the campaign must be set before startTimer or
 * sendTrackingUrls, which both read it.
 */
package com.tellalin.sdk.userinterface.card;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.haptic.HapticEffect;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.net.AssetDownloader;
import com.tellalin.sdk.net.HtmlCardDownloader;
import com.tellalin.sdk.net.TrackerRequest;
import com.tellalin.sdk.utils.CalendarHelper;
import com.tellalin.sdk.utils.CardBuilder;
import com.tellalin.sdk.utils.DeviceInfo;
import com.tellalin.sdk.utils.FileDeleter;
import com.tellalin.sdk.utils.FileTypeUtils;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.TickTimer;
import com.tellalin.sdk.utils.ToastUtils;
import com.tellalin.util.StringHelper;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * Base for ad cards: handles click follow-up actions, sharing and the display timer.
 */

public abstract class BaseCardController implements AdView {

    protected Context context;
    protected AdCampaign campaign;
    /**
     * Tracking URLs keyed by event description; this class never sets them, so subclasses fill
     * them.
     */
    protected Map<String, List<String>> eventTrackers;
    protected AdNetworkInfo networkInfo;
    /**
     * Milliseconds left as of the last tick; a subclass can pass it back to startTimer to resume
     * after stopTimer has cleared the timer.
     */
    protected long remainingTime = 0;
    /**
     * Counts ticks down from 10 so the tick log is written only once per ten ticks; stopTimer
     * resets it to 10.
     */
    protected int tickCounter = 10;
    protected TickTimer countDownTimer;
    /**
     * Becomes true on the first tick and is never cleared in this class, so it marks that the
     * countdown has run at least once.
     */
    protected boolean timerStarted = false;
    /**
     * Only the value 3 lets shouldVibrate allow the haptic effect; startTimerInMode sets it.
     */
    int hapticMode = 1;
    /**
     * Holds only the most recently started tracker request.
     */
    private TrackerRequest trackingTask = null;
    /**
     * Makes prefetchHtmlCard start at most one download per controller.
     */
    private boolean prefetchStarted = false;
    /**
     * The mail, WhatsApp and share paths store parsed values in these fields, and their download
     * callbacks read them when they run, so a newer call made before a download ends changes what
     * that callback shares.
     */
    private String mailTo = "";
    private String mailSubject = "";
    private String mailBody = "";
    private String attachmentPath = "";
    /**
     * Set to the WhatsApp package by sendWhatsApp; the share path passes null instead of reading
     * it.
     */
    private String targetPackage = "";
    /**
     * Created by startTimer when shouldVibrate allows it, started with the timer, and released and
     * cleared when the timer finishes.
     */
    private HapticEffect emotionEffect;
    private AdConfig adConfig;

    public BaseCardController(Context context) {
        this.context = context;
    }

    private Intent createShareIntent(String to, String subject, String body, String targetPackage) {
        Intent intent;
        if (StringHelper.isNotEmpty(to)) {
            intent = new Intent(Intent.ACTION_SEND);
            String[] recipient = new String[1];
            recipient[0] = to.contains(":") ? to.split(":")[1] : "";
            intent.putExtra(Intent.EXTRA_EMAIL, recipient);
            intent.setType("message/rfc822");
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (StringHelper.isNotEmpty(targetPackage))
            intent.setPackage(targetPackage);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Adds the calendar event of the start card (position 1) or end card (position 2) chosen by
     * adType. Any other type or a missing card adds nothing, and any exception, including one from
     * an unset campaign, is only logged.
     */
    private void addToCalendar(CardListener.AdType adType) {
        try {
            AdCard card = null;
            if (adType == CardListener.AdType.AD_TYPE_START_CARD)
                card = campaign.getCard(1);
            else if (adType == CardListener.AdType.AD_TYPE_END_CARD)
                card = campaign.getCard(2);

            if (null != card)
                CalendarHelper.addCalendarEvent(context, card.getCalendarEvent());

        } catch (Exception e) {
            Logger.printStackTrace("Add Calendar Failed", e);
        }
    }

    /**
     * Opens the dialer prefilled with the tel: URL. The cast needs an Activity context, and any
     * exception here goes up to the caller, such as the catch in handleClick.
     */
    private void dialNumber(String url) {
        beforeLaunch();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(url));
        ((Activity) context).startActivityForResult(intent, 100);
    }

    /**
     * Without an attachment the intent is launched directly. With one, the file first goes to the
     * media scanner, whose callback supplies the content URI that is added as the stream and shown
     * in a chooser.
     */
    private void shareWithFile(String to, String subject, String body, String attachmentPath, String targetPackage) {
        final Intent intent = createShareIntent(to, subject, body, targetPackage);
        if (StringHelper.isNotEmpty(attachmentPath)) {
            // A mail keeps its rfc822 type; any other share with an attachment is typed as a JPEG
            // image.
            if (!intent.getType().equals("message/rfc822"))
                intent.setType("image/jpeg");
            File attachment = new File(attachmentPath);
            // The scan result arrives in a callback, so the launch happens later and is posted
            // back to the Activity's UI thread.
            MediaScannerConnection.scanFile(context, new String[]{attachment.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, final Uri uri) {
                            // Without an Activity context there is no UI thread to post to, so
                            // this attached share launches nothing.
                            if (!(context instanceof Activity)) return;
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                                        // TellalinAdActivity launches for a result with request
                                        // code 100. Any other context gets FLAG_ACTIVITY_NEW_TASK,
                                        // which Android requires when starting an activity from
                                        // outside an Activity.
                                        if(context instanceof TellalinAdActivity)
                                            ((TellalinAdActivity) context).startActivityForResult(Intent.createChooser(intent, "Choose app to share"), 100);
                                        else {
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(Intent.createChooser(intent, "Choose app to share"));
                                        }

                                    } catch (ActivityNotFoundException anfe) {
                                        ToastUtils.showToast(context, "Share activity not found");
                                    }
                                }
                            });
                        }
                    });
        } else {
            // No attachment, so the intent is started as it is, without a chooser.
            if(context instanceof TellalinAdActivity)
                ((TellalinAdActivity) context).startActivityForResult(intent, 100);
            else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Vibration needs all three: a non-empty haptic effect on the campaign, hapticMode 3 and the
     * VIBRATE permission. With the default hapticMode of 1 the result is false.
     */
    private boolean shouldVibrate() {
        return StringHelper.isNotEmpty(campaign.getHapticEffect()) &&
                hapticMode == 3 &&
                DeviceInfo.hasPermission(context, "android.permission.VIBRATE");
    }

    private void sendSms(String uri) {
        beforeLaunch();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        ((Activity) context).startActivityForResult(intent, 100);
    }

    private void sendMail(String url) {
        beforeLaunch();
        if (!StringHelper.isNotEmpty(url))
            return;
        try {
            String[] urlArr = url.split("\\?");
            if (urlArr.length > 0) {
                mailTo = URLDecoder.decode(urlArr[0].trim(), "UTF-8");
                // Clears values left by an earlier call, because these fields are shared with the
                // WhatsApp and share paths.
                mailSubject = mailBody = attachmentPath = "";
                if (urlArr.length > 1) {
                    String info = urlArr[1].trim();
                    if (StringHelper.isNotEmpty(info)) {
                        String[] infoArr = info.split("&");

                        if (infoArr.length > 0) {
                            for (String key : infoArr) {
                                // Each parameter is matched by substring, not by exact name, and
                                // if a name repeats the last match wins.
                                if (key.contains("subject=")) {
                                    int subStartIndex = key.indexOf("subject=") + 8;      // value runs to the end of the parameter
                                    mailSubject = URLDecoder.decode(key.substring(subStartIndex, key.length()), "UTF-8");
                                }
                                if (key.contains("body=")) {
                                    int subStartIndex = key.indexOf("body=") + 5;      // value runs to the end of the parameter
                                    mailBody = URLDecoder.decode(key.substring(subStartIndex, key.length()), "UTF-8");
                                }
                                if (key.contains("file=")) {
                                    int subStartIndex = key.indexOf("file=") + 5;      // value runs to the end of the parameter
                                    attachmentPath = URLDecoder.decode(key.substring(subStartIndex, key.length()), "UTF-8");
                                }
                            }
                        }
                    }
                }
            }
            // A missing attachment, or a file type FileTypeUtils rejects, falls back to a mail
            // without an attachment.
            if (!StringHelper.isNotEmpty(attachmentPath) || !(FileTypeUtils.isSupported(attachmentPath))) {
                shareWithFile(mailTo, mailSubject, mailBody, null, null);
                return;
            }

            // The attachment URL is first downloaded into the app's download directory. Success
            // shares the local path, and failure still sends the mail without it.
            String downloadDir = FileDeleter.getDownloadDirectory(AdManager.getInstance().getApplicationId());
            String fileName = FileDeleter.getFileName(attachmentPath, "TELLALIN");
            new AssetDownloader(context, attachmentPath, fileName, downloadDir, new AssetDownloader.DownloadCallback() {
                public void onDownloaded(String attachmentPath) {
                    shareWithFile(mailTo, mailSubject, mailBody, attachmentPath, null);
                }

                public void onDownloadFailed(String errorMsg) {
                    Logger.d("Failed to download attachment" + errorMsg);
                    shareWithFile(mailTo, mailSubject, mailBody, null, null);
                }

                @Override
                public void onProgress(double progress) {
                }

                @Override
                public void onFailure(Object response_data) {
                    // The generic callbacks cast the response to String and pass it to the typed
                    // handlers above.
                    onDownloadFailed((String) response_data);
                }

                @Override
                public void onSuccess(Object response_data) {
                    onDownloaded((String) response_data);
                }
            }).execute();

        } catch (Throwable e) {
            Logger.printStackTrace("Send Mail Failed", e);
        }

    }

    /**
     * Launches an intent: URL, parsed with Intent.URI_INTENT_SCHEME, only as a browsable activity.
     */
    private void openIntent(String url) {
        try {

            // A malformed URL makes parseUri throw, and the catch below only logs it.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            if (null != intent) {
                // Adding BROWSABLE and clearing the component and selector mean only activities
                // that accept browsable intents for the URL's action and data can match, not a
                // component named in the URL. Removing the grant flags means the launched app gets
                // no URI permissions from this one.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            }

            // With no intent, or no activity to handle it, nothing is launched and beforeLaunch is
            // not called.
            if (null == intent || null == intent.resolveActivity(context.getPackageManager())) {
                Logger.i("Invalid Image card Follow Up Action!");
                return;
            }
            beforeLaunch();
            ((Activity) context).startActivityForResult(intent, 100);
            // Runs only after a successful start; if startActivityForResult throws, this is
            // skipped and the catch logs the error.
            stopTimer();

        } catch (Throwable e) {
            Logger.printStackTrace("Open Intent Failed", e);
        }
    }

    /**
     * Opens the URL with ACTION_VIEW, the fallback for any scheme that handleClick does not
     * recognise.
     */
    private void openView(String url) {
        beforeLaunch();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        ((Activity) context).startActivityForResult(intent, 100);
    }

    /**
     * Called on every timer tick with the milliseconds left.
     */
    protected abstract void onTick(long millisUntilFinish);

    /**
     * Sets the mode before starting, because startTimer reads it through shouldVibrate to decide
     * whether to create the haptic effect.
     */
    public void startTimerInMode(long duration, int hapticMode) {
        this.hapticMode = hapticMode;
        startTimer(duration);
    }

    /**
     * Starts caching the end card's web content once the video reaches the card's threshold. Only
     * an end card of type 2 with a threshold below 100 qualifies. With threshold 75, a call with
     * 50 returns, and the first call with 80 or more starts the download, which stores its result
     * on the card through setPrefetchedContent.
     */
    public void prefetchHtmlCard(final Context context, int currentVideoDuration) {
        if (CardBuilder.hasCard(campaign, 2)) {
            final AdCard card = campaign.getCard(2);
            //WebView based card pre caching
            if (2 != card.getCardType() || card.getPrefetchThreshold() >= 100 || currentVideoDuration < card.getPrefetchThreshold())
                return;
            Logger.d("Start HTML card Pre Fetching");
            // The flag is checked after the threshold tests and set before the URL check, so a
            // card with an empty URL is never tried again.
            if (this.prefetchStarted)
                return;
            this.prefetchStarted = true;

            if (StringHelper.isNotEmpty(card.getUrl())) {
                HtmlCardDownloader prefetchTask = new HtmlCardDownloader(context.getApplicationContext(), card.getUrl(), new HtmlCardDownloader.Callback() {
                    @Override
                    public void onFailure(Object response) {
                        onDownloadFailed((String) response);
                    }

                    public void onDownloaded(String url) {
                        card.setPrefetchedContent(url);
                    }

                    @Override
                    public void onSuccess(Object response) {
                        onDownloaded((String) response);
                    }

                    public void onDownloadFailed(String errorMsg) {
                        Logger.d(errorMsg);
                    }
                });
                prefetchTask.execute();
            }
        }
    }

    /**
     * Links a media player to the haptic effect if one exists. Before startTimer has created the
     * effect this does nothing.
     */
    public void attachPlayer(MediaPlayer player) {
        if (emotionEffect != null)
            emotionEffect.attachPlayer(player);
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public void setNetworkInfo(AdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setAdCampaign(AdCampaign campaign) {
        this.campaign = campaign;
    }

    /**
     * Calls one helper per action. data is the clicked URL and is ignored by the calendar action,
     * and adType only selects the calendar card. Exceptions from the dial, SMS and view helpers go
     * up to the caller, and an action not listed does nothing.
     */
    protected void handleAction(CardListener.Action action, String data, CardListener.AdType adType) {
        switch (action) {
            case ACTION_ADD_CALENDAR: {
                addToCalendar(adType);
                break;
            }case ACTION_DIAL: {
                dialNumber(data);
                break;
            }case ACTION_SMS: {
                sendSms(data);
                break;
            }
            case ACTION_MAIL_TO: {
                sendMail(data);
                break;
            }
            case ACTION_INTENT: {
                openIntent(data);
                break;
            }
            case ACTION_WHATSAPP: {
                sendWhatsApp(data);
            }
            break;
            case ACTION_SHARE: {
                sendShare(data);
            }
            break;
            case ACTION_VIEW: {
                openView(data);
                break;
            }

        }

    }

    /**
     * Chooses the action from the URL scheme. Tel, SMS, mail and view launches stop the timer
     * afterwards, while intent, WhatsApp and share return before that step. Any exception is
     * logged and leaves the timer running.
     */
    public void handleClick(String url, CardListener.AdType adType) {
        Logger.i("Handle image card click url:" + url);
        if (!StringHelper.isNotEmpty(url))
            return;
        try {
            url = url.trim();
            Uri parsedUri = Uri.parse(url);
            if ("tel".equalsIgnoreCase(parsedUri.getScheme()))
                handleAction(CardListener.Action.ACTION_DIAL, url, adType);
            else if (url.startsWith("sms") || url.startsWith("smsto")) {
                if ("sms".equalsIgnoreCase(parsedUri.getScheme())) {
                    if (url.contains("//")) {
                        url = url.replace("//", "");
                    }
                    handleAction(CardListener.Action.ACTION_SMS, url, adType);
                } else if ("smsto".equalsIgnoreCase(parsedUri.getScheme())) {
                    if (url.contains("//")) {
                        url = url.replace("//", "");
                    }
                    handleAction(CardListener.Action.ACTION_SMS, url, adType);
                } else
                    return;
            } else if ("mailto".equalsIgnoreCase(parsedUri.getScheme()))
                handleAction(CardListener.Action.ACTION_MAIL_TO, url, adType);
            else if ("intent".equalsIgnoreCase(parsedUri.getScheme())) {
                // the timer is stopped by openIntent only once an activity was found
                handleAction(CardListener.Action.ACTION_INTENT, url, adType);
                return;
            } else if ("whatsapp".equalsIgnoreCase(parsedUri.getScheme())) {
                handleAction(CardListener.Action.ACTION_WHATSAPP, url, adType);
                return;
            } else if ("share".equalsIgnoreCase(parsedUri.getScheme())) {
                handleAction(CardListener.Action.ACTION_SHARE, url, adType);
                return;
            } else
                handleAction(CardListener.Action.ACTION_VIEW, url, adType);
            stopTimer();
        } catch (Throwable e) {
            Logger.printStackTrace("Ad Click Failed", e);
        }
    }

    /**
     * Fires one TrackerRequest for each non-empty URL, trimmed and tagged with the campaign's
     * offer id.
     */
    public void sendTrackingUrls(List<String> trackingUrls) {
        if (null == trackingUrls || trackingUrls.isEmpty())// no url was provided.
            return;
        for (String url : trackingUrls) {
            if (StringHelper.isNotEmpty(url)) {
                url = url.trim();
                trackingTask = new TrackerRequest(context.getApplicationContext(), url, campaign.getOfferId());
                trackingTask.execute();
            }
        }
    }

    /**
     * Called when the countdown ends. The timer field is already cleared at that point, so a
     * startTimer call made from here creates a new timer.
     */
    protected abstract void onTimerFinished();

    /**
     * Starts the countdown unless a timer already exists. In that case the call does nothing more
     * than possibly create the haptic effect, which is then not started.
     */
    public void startTimer(long duration) {
        Logger.d("Start timer at " + remainingTime);
        // The effect is built only once and then reused until onFinish releases it.
        if (shouldVibrate() && null == emotionEffect) {
            emotionEffect = new HapticEffect("TELLALINEmotion", context,
                    campaign.getHapticEffect());
            emotionEffect.init(context);
        }
        if (null != countDownTimer) return;

        countDownTimer = new TickTimer(duration, 100L) {

            public void onFinish() {
                Logger.d("Timer Finished");
                // Cleared before onTimerFinished, so a stopTimer call made from there finds no
                // timer to cancel and only stops the haptic effect.
                countDownTimer = null;
                onTimerFinished();
                if (emotionEffect != null) {
                    emotionEffect.release();
                    emotionEffect = null;
                }

            }

            public void onTick(long millisUntilFinished) {
                timerStarted = true;
                remainingTime = millisUntilFinished;
                // The counter cycles 10, 9, ..., 1 and back to 10, so the log is written on the
                // first tick and on every tenth tick after it.
                if (tickCounter == 10)
                    Logger.i("Timer ticked " + millisUntilFinished);

                tickCounter--;
                if (tickCounter == 0)
                    tickCounter = 10;

                BaseCardController.this.onTick(millisUntilFinished);
            }
        };
        // The haptic effect starts right after the timer so that both run together.
        countDownTimer.start();
        if (emotionEffect != null)
            emotionEffect.start();
    }

    @Override
    public AdCampaign getAdCampaign() {
        return campaign;
    }

    /**
     * Stops the haptic effect without releasing it, then cancels and clears the timer so
     * startTimer can create a new one, and resets the tick counter. remainingTime keeps the last
     * tick value for a resume.
     */
    public void stopTimer() {
        Logger.i("stop timer");
        if (emotionEffect != null)
            emotionEffect.stop();
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
            tickCounter = 10;
        }
    }

    /**
     * Hook that runs before each dial, SMS, mail, intent and view launch. It is empty here so
     * subclasses can override it.
     */
    protected void beforeLaunch() {
    }

    public void onPause() {

    }

    /**
     * Shares text, and optionally a downloaded file, with the WhatsApp package only. For
     * "whatsapp:body=Hi+there" the piece after the colon is split on '&', which gives the body "Hi
     * there". A file= parameter names an attachment URL that is downloaded as in sendMail.
     */
    public void sendWhatsApp(String url) {
        if (!StringHelper.isNotEmpty(url))
            return;
        // Resets the values that an earlier share or mail left in the shared fields.
        mailBody = "";
        attachmentPath = "";
        try {
            targetPackage = "com.whatsapp";
            String[] urlArr = url.split(":");
            if (urlArr.length > 0) {
                String info = urlArr[1].trim();
                if (StringHelper.isNotEmpty(info)) {
                    String[] infoArr = info.split("&");

                    if (infoArr.length > 0) {
                        for (String key : infoArr) {

                            if (key.contains("body=")) {
                                int subStartIndex = key.indexOf("body=") + 5;      // value runs to the end of the parameter
                                mailBody = URLDecoder.decode(key.substring(subStartIndex, key.length()), "UTF-8");
                            }
                            if (key.contains("file=")) {
                                int subStartIndex = key.indexOf("file=") + 5;      // value runs to the end of the parameter
                                attachmentPath = URLDecoder.decode(key.substring(subStartIndex, key.length()), "UTF-8");
                            }
                        }
                    }
                }
            }
            // Without a usable attachment the share goes out at once. Otherwise the file is
            // downloaded first, and a failed download still shares the text.
            if (!StringHelper.isNotEmpty(attachmentPath) || !(FileTypeUtils.isSupported(attachmentPath))) {
                shareWithFile("", "", mailBody, null, targetPackage);
                return;
            }

            String downloadDir = FileDeleter.getDownloadDirectory(AdManager.getInstance().getApplicationId());
            String fileName = FileDeleter.getFileName(attachmentPath, "TELLALIN");
            new AssetDownloader(context, attachmentPath, fileName, downloadDir, new AssetDownloader.DownloadCallback() {
                public void onDownloaded(String attachmentPath) {
                    shareWithFile("", "", mailBody, attachmentPath, targetPackage);
                }

                public void onDownloadFailed(String errorMsg) {
                    Logger.d("Failed to download attachment" + errorMsg);
                    shareWithFile("", "", mailBody, null, targetPackage);
                }

                @Override
                public void onProgress(double progress) {
                }

                @Override
                public void onFailure(Object response_data) {
                    onDownloadFailed((String) response_data);
                }

                @Override
                public void onSuccess(Object response_data) {
                    onDownloaded((String) response_data);
                }
            }).execute();

        } catch (Throwable e) {
            Logger.printStackTrace("Send Mail Failed", e);
        }

    }

    /**
     * Parses the URL the same way as sendWhatsApp but sets no target package, so any app that
     * takes the share can receive it. For "share:body=Hello" the shared text is "Hello".
     */
    public void sendShare(String url) {
        if (!StringHelper.isNotEmpty(url))
            return;
        mailBody = "";
        attachmentPath = "";
        try {
            String[] urlArr = url.split(":");
            if (urlArr.length > 0) {
                String info = urlArr[1].trim();
                if (StringHelper.isNotEmpty(info)) {
                    String[] infoArr = info.split("&");

                    if (infoArr.length > 0) {
                        for (String key : infoArr) {

                            if (key.contains("body=")) {
                                int subStartIndex = key.indexOf("body=") + 5;      // value runs to the end of the parameter
                                mailBody = URLDecoder.decode(key.substring(subStartIndex, key.length()), "UTF-8");
                            }
                            if (key.contains("file=")) {
                                int subStartIndex = key.indexOf("file=") + 5;      // value runs to the end of the parameter
                                attachmentPath = URLDecoder.decode(key.substring(subStartIndex, key.length()), "UTF-8");
                            }
                        }
                    }
                }
            }
            if (!StringHelper.isNotEmpty(attachmentPath) || !(FileTypeUtils.isSupported(attachmentPath))) {
                shareWithFile("", "", mailBody, null, null);
                return;
            }

            String downloadDir = FileDeleter.getDownloadDirectory(AdManager.getInstance().getApplicationId());
            String fileName = FileDeleter.getFileName(attachmentPath, "TELLALIN");
            new AssetDownloader(context, attachmentPath, fileName, downloadDir, new AssetDownloader.DownloadCallback() {
                public void onDownloaded(String attachmentPath) {
                    shareWithFile("", "", mailBody, attachmentPath, null);
                }

                public void onDownloadFailed(String errorMsg) {
                    Logger.d("Failed to download attachment" + errorMsg);
                    shareWithFile("", "", mailBody, null, null);
                }

                @Override
                public void onProgress(double progress) {
                }

                @Override
                public void onFailure(Object response_data) {
                    onDownloadFailed((String) response_data);
                }

                @Override
                public void onSuccess(Object response_data) {
                    onDownloaded((String) response_data);
                }
            }).execute();

        } catch (Throwable e) {
            Logger.printStackTrace("Send Mail Failed", e);
        }

    }

    /**
     * An empty ad id means no. Otherwise the stored collect-feedback setting decides: -1 means no,
     * 0 defers to the player view config, 1 means yes, and any other value means no.
     */
    public boolean shouldShowFeedback() {
        boolean isShouldShowFeedback;
        //checking for Adid. if adid is null than feedback icon is not displayed.
        if (Store.getInstance(context).getAdId().length() == 0) {
            Logger.d("Unable to get advertisingId,will not show submitFeedback icon");
            return false;
        }
        switch (Store.getInstance(context.getApplicationContext()).getCollectFeedback()) {
            case -1:
                isShouldShowFeedback = false;
                break;
            case 0:
                isShouldShowFeedback = AdManager.getInstance().getAdPlayerViewConfig().getShouldCollectFeedback();
                break;
            case 1:
                isShouldShowFeedback = true;
                break;
            default:
                isShouldShowFeedback = false;
                break;
        }
        return isShouldShowFeedback;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }
}
