/*
 * Receives GCM push messages and turns each one with non-empty text into a system notification.
 * onMessageReceived takes the text from the bundle under Constants.msg and hands it to
 * sendNotification with the whole bundle. sendNotification builds a notification whose tap opens
 * Landing with that bundle. A static counter gives each notification a new id, so a later
 * notification does not replace an earlier one.
 */
package com.norbero.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.norbero.App;
import com.norbero.Landing;
import com.norbero.R;
import com.norbero.constants.Constants;

public class GcmService extends GcmListenerService {

    /**
     * Static and reassigned on every sendNotification call, so it holds the manager from the
     * latest call.
     */
    public static NotificationManager notificationManager;
    /**
     * Static counter shared by every notification in this process. It starts at 0 and goes back to
     * 0 when the process restarts.
     */
    public static int NOTIFICATION_ID = 0;
    private static final String TAG = "GcmListenerService";

    /**
     * Called by GcmListenerService for each downstream message. The value "from" is not used.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String msg;

        if (data.containsKey(Constants.msg))
        {
            msg = data.getString(Constants.msg);
        }else {
            msg = data.getString(Constants.msg);
        }
        // The user id is only logged here. Appending "" turns a null result into the text "null".
        String s_id = App.Utils.getString("user_id") + "";
        Log.e("onMessageReceived", "bundle : " + data);
        Log.e("onMessageReceived", "message : " + msg);
        Log.e("onMessageReceived", "staff_id : " + s_id);

        // A missing or empty message produces no notification.
        if (msg != null && !msg.equals("")) {
            sendNotification(this, msg, data);
        }
    }


    /**
     * Builds and posts one notification showing the message, and returns nothing.
     */
    public void sendNotification(Context cxt, String message, Bundle data) {
        notificationManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.e("", "NotificationManager");

        Intent notificationIntent = new Intent(cxt, Landing.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The whole push bundle goes to Landing under the "categories" extra.
        notificationIntent.putExtra("categories", data);
        Bundle extras = notificationIntent.getExtras();
        notificationIntent.putExtras(extras);
        // The decoded bitmap is not kept.
        BitmapFactory.decodeResource(cxt.getResources(), R.mipmap.ic_launcher);

        // The request code is this notification's id, so each notification keeps its own
        // PendingIntent and opens Landing with its own bundle.
        PendingIntent pendingIntent = PendingIntent.getActivity(cxt, NOTIFICATION_ID + 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(cxt);

        int colour_violet = ContextCompat.getColor(cxt, R.color.colorPrimary);

        mBuilder.setColor(colour_violet);
        // The icon depends on the API level; see getNotificationSmallIcon.
        mBuilder.setSmallIcon(getNotificationSmallIcon());
        mBuilder.setContentTitle(cxt.getResources().getString(R.string.app_name));                // Set the alert title
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mBuilder.setContentText(message);
        mBuilder.setTicker(message);                    // the message appears on the notification bar on arrival of message.
        mBuilder.setAutoCancel(true);     // by default it is false, this is a-must required, notification will not get cleared on click of it.

        // Before Jelly Bean the builder keeps its default priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
        Log.e("", "mBuilder");

        // The badge count is always 1 and is not the number of pending notifications.
        mBuilder.setNumber(1);
        mBuilder.setContentIntent(pendingIntent);
        Notification m = mBuilder.build();

        // The sound and the defaults are set on the built Notification rather than on the builder.
        // The |= keeps any defaults the builder already set and adds lights and vibration.
        m.sound = Uri.parse("android.resource://" + cxt.getPackageName() + "/" + R.raw.notification_alert);
        m.defaults |= Notification.DEFAULT_LIGHTS;
        m.defaults |= Notification.DEFAULT_VIBRATE;

        Log.e("", "notification");

        // The counter is incremented before notify, so the id passed here equals the request code
        // used above. For example, the first message gets request code 0+1=1, the counter becomes
        // 1, and the notification is posted with id 1. The second message gets code 2 and id 2.
        NOTIFICATION_ID++;
        notificationManager.notify(NOTIFICATION_ID, m);
        Log.e("", "notify");
    }

    /**
     * From Lollipop (API 21) on, this returns R.drawable.ic_launcher_tra. On older versions it
     * returns the launcher mipmap.
     */
    private int getNotificationSmallIcon() {

        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_launcher_tra : R.mipmap.ic_launcher;
    }

}
