/*
 * Builds and posts the app's notifications under five fixed ids, one slot per kind, so a new post
 * of a kind replaces the one before it and a cancel clears it. The constructor creates two
 * channels on API 26 and up: a low-importance one for the ongoing registration notice and a
 * default-importance one for events. The service's own instance calls onServiceCreate to go
 * foreground with the registration notice, the notify methods then update that same id, and
 * onServiceDestroy leaves the foreground and cancels the rest. cancelAll on any other instance
 * leaves the registration notice alone.
 */
package com.bridenix.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bridenix.R;
import com.bridenix.database.DatabaseProvider;

/**
 * The app's notifications: the ongoing registration state of the account (which is also the
 * foreground notification of SipService) and the call, missed-call, message and conference ones.
 */
public class SipNotifications {

    /**
     * Ids count up from REGISTER_NOTIF_ID (1 to 5). Each kind has a single slot, so a second
     * message notice replaces the first rather than stacking.
     */
    public static final int REGISTER_NOTIF_ID = 1;
    public static final int CALL_NOTIF_ID = REGISTER_NOTIF_ID + 1;
    public static final int CALLLOG_NOTIF_ID = REGISTER_NOTIF_ID + 2;
    public static final int MESSAGE_NOTIF_ID = REGISTER_NOTIF_ID + 3;
    public static final int CONFERENCE_NOTIF_ID = REGISTER_NOTIF_ID + 4;

    /**
     * Every builder on API 26 and up names one of these two channels. Without a channel, the
     * system there does not show the notification.
     */
    public static final String CHANNEL_SERVICE = "com.bridenix.channel.service";
    public static final String CHANNEL_EVENTS = "com.bridenix.channel.events";

    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Gates both the foreground calls and the cancel of the registration id.
     */
    private final boolean isServiceWrapper;

    /**
     * @param fromService true for the service's own instance, which owns the foreground
     *                    notification; false for a screen that only cancels notifications
     */
    public SipNotifications(Context aContext, DatabaseProvider databaseProvider, boolean fromService) {
        context = aContext;
        isServiceWrapper = fromService;
        notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // LOW keeps the persistent status notice quiet. Call, message and conference events use
        // DEFAULT.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICE,
                    context.getString(R.string.notification_channel_service), NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_EVENTS,
                    context.getString(R.string.notification_channel_events), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Puts the service in the foreground with the (offline) registration notification. */
    public void onServiceCreate() {
        // startForeground exists only on Service, so a true flag with any other kind of context
        // does nothing here.
        if (isServiceWrapper && context instanceof Service) {
            // Title and status are the same phrase, so buildRegistration shows it once, with no
            // second line.
            String offline = context.getString(R.string.notification_status_offline);
            ((Service) context).startForeground(REGISTER_NOTIF_ID, buildRegistration(offline, offline));
        }
    }

    public void onServiceDestroy() {
        if (isServiceWrapper && context instanceof Service) {
            // Both branches remove the foreground notification. The int-flag form only exists from
            // API 24.
            if (Build.VERSION.SDK_INT >= 24) {
                ((Service) context).stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                ((Service) context).stopForeground(true);
            }
        }
        // Runs after leaving the foreground. For the service's instance it also cancels the
        // registration id.
        cancelAll();
    }

    /**
     * @param text the account's name, or the offline phrase when there is no name
     */
    public void notifyUnregisteredAccount(String text) {
        // When text is the offline phrase itself, title equals status and only one line appears.
        notificationManager.notify(REGISTER_NOTIF_ID,
                buildRegistration(text, context.getString(R.string.notification_status_offline)));
    }

    /**
     * @param text       the account's name (may be null)
     * @param showNumber whether the account's name is shown (setting icon_in_status_bar_nbr)
     */
    public void notifyRegisteredAccounts(String text, boolean showNumber) {
        String online = context.getString(R.string.notification_status_online);
        // Falls back to the app name when showNumber is false or text is null. Example: (null,
        // true) gives the app name over the online phrase.
        notificationManager.notify(REGISTER_NOTIF_ID,
                buildRegistration(showNumber && text != null ? text : context.getString(R.string.app_name), online));
    }

    private Notification buildRegistration(String title, String status) {
        Notification.Builder b = newBuilder(CHANNEL_SERVICE)
                .setContentTitle(title)
                .setOngoing(true);
        // Drops the second line when it would only repeat the title, e.g. "Offline" over
        // "Offline".
        if (!status.equals(title)) {
            b.setContentText(status);
        }
        return b.build();
    }

    public void showNotificationForConferenceChanged() {
        Notification.Builder b = newBuilder(CHANNEL_EVENTS)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_conference_changed))
                .setAutoCancel(true);
        notificationManager.notify(CONFERENCE_NOTIF_ID, b.build());
    }

    /**
     * @param from the name of the contact whose message arrived
     */
    public void showNotificationForMessage(String from) {
        Notification.Builder b = newBuilder(CHANNEL_EVENTS)
                .setContentTitle(context.getString(R.string.notification_new_message))
                .setContentText(from)
                .setAutoCancel(true);
        notificationManager.notify(MESSAGE_NOTIF_ID, b.build());
    }

    /**
     * Shared by every notification: sets the required small icon and, if one can be found, a tap
     * action that opens the app's launch screen.
     */
    private Notification.Builder newBuilder(String channel) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channel)
                : new Notification.Builder(context);
        b.setSmallIcon(R.drawable.ic_stat_service);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // notification then has no tap action.
        if (launch != null) {
            b.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return b;
    }

    public void cancelAll() {
        // the registration notification belongs to the service's own instance
        if (isServiceWrapper) {
            // Skipped for non-service instances, so a screen clearing its notices does not remove
            // the status the service keeps in the foreground.
            notificationManager.cancel(REGISTER_NOTIF_ID);
        }
        cancelCalls();
        cancelMissedCalls();
        cancelMessages();
        notificationManager.cancel(CONFERENCE_NOTIF_ID);
    }

    public void cancelCalls() {
        notificationManager.cancel(CALL_NOTIF_ID);
    }

    public void cancelMissedCalls() {
        notificationManager.cancel(CALLLOG_NOTIF_ID);
    }

    public void cancelMessages() {
        notificationManager.cancel(MESSAGE_NOTIF_ID);
    }
}
