// Stand-in for Firebase Cloud Messaging's RemoteMessage: read from the Bundle of a push's extras.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle) {

    val from: String? = bundle.getString("from")

    /**
     * Unlike Firebase, keys such as collapse_key and message_type stay in the data.
     */
    val data: Map<String, String> = bundle.keySet()
        .filter { it != "from" && !it.startsWith("google.") && !it.startsWith("gcm.") }
        .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
        .toMap()

    val notification: Notification? =
        if (bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body")) {
            Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"))
        } else null

    class Notification(val title: String?, val body: String?)
}
