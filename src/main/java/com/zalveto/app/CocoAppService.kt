/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. When a push carries data, the data
 * map is turned into a JSON string, posted on the default EventBus as a "FaxUpdate" MessageEvent,
 * and passed into the notification's tap intent. When a push carries a notification part, a system
 * notification is posted that opens FaxLogDetailActivity. A refreshed token is stored locally
 * under "fcm_token" through SharedPreference.
 */
package com.zalveto.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zalveto.app.data.vo.MessageEvent
import com.zalveto.app.ui.faxlog.FaxLogDetailActivity
import com.zalveto.app.util.SharedPreference
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class CocoAppService : FirebaseMessagingService() {

    val TAG : String = "CocoAppService"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(TAG, "************************FCM Message Received **************************************");

        Log.d(TAG, "From: " + remoteMessage.from)

        var payload = ""
        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            // JSONObject built from the string map makes a flat JSON object, so a data map {id=7}
            // becomes {"id":"7"} with the value kept as a string.
            val json = JSONObject(remoteMessage.data).toString()
            payload = json
            // The event is posted whether or not a notification part follows, so subscribers see
            // every data push.
            EventBus.getDefault().post(MessageEvent("FaxUpdate",json))
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            // payload is still "" when the push had no data part, so the tap intent then carries
            // no extras.
            sendNotification(remoteMessage.notification?.body, remoteMessage.notification?.title, payload)
        }

    }

    private fun sendNotification(messageBody: String?, title: String?, payload: String?) {
        val intent = Intent(this, FaxLogDetailActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The extras are added only for a non-empty payload, and "mode" is set to "notification"
        // alongside it.
        if(payload!=null && payload.length>0) {
            intent.putExtra("payload", payload);
            intent.putExtra("mode", "notification");
        }
        // FLAG_IMMUTABLE keeps the extras from being changed by whoever fires the intent, and
        // FLAG_ONE_SHOT lets it be used once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent ,PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_paper_plane)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every notification, and recreating an existing channel ID does not
            // reset settings the user has changed.
            val channel = NotificationChannel(channelId, "Channel human readable title",
                NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed ID 0 means each new push replaces the notification that is already showing.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }


    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")

        // The token is only saved locally here and is not sent anywhere by this method.
        val sharedPreference: SharedPreference = SharedPreference(this.applicationContext)
        sharedPreference.save("fcm_token",token)

    }


}
