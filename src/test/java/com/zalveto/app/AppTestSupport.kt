package com.zalveto.app

import android.os.Looper
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.util.AppConstants
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** Base of the app's tests: waits on the main looper, and resets the app's singletons after a test. */
abstract class AppTestSupport {

    /** Runs the main looper until [condition] holds, letting background work (Room, HTTP) finish. */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in ${timeoutMs}ms")
            Thread.sleep(20)
        }
    }

    @After
    fun resetSingletons() {
        AppConstants.logout()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
        EventBus::class.java.getDeclaredField("defaultInstance").apply {
            isAccessible = true
            set(null, null)
        }
    }
}
