package com.zalveto.app.ui.splash

import com.zalveto.app.AppTestSupport
import com.zalveto.app.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest : AppTestSupport() {

    @Test
    fun emptyDatabaseOpensLogin() {
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1000))
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
