// Stand-in for Firebase Instance ID: the push token is a random id made once per process on the device.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(token))

    companion object {
        private val instance = FirebaseInstanceId()
        // A new token every process; the real one persists.
        private val token = "device-" + UUID.randomUUID().toString()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
