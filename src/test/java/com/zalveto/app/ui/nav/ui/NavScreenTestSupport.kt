package com.zalveto.app.ui.nav.ui

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.AppTestSupport
import com.zalveto.app.R
import com.zalveto.app.ui.nav.AppMainActivity
import com.zalveto.app.ui.splash.SplashScreenActivity
import faxserver.FaxServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Helpers of the tests of the main screen's fragments (numbers, contacts, home, profile, share, tools, pricing).

/** Starts the app as a stored user (its account then set up by [onServer]): the splash logs in and opens the main screen. */
fun AppTestSupport.openMainScreen(server: FaxServer, email: String = "ann@example.com", onServer: FaxServer.() -> Unit = {}): AppMainActivity {
    storeActiveUser(server, email)
    server.onServer()
    val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
    // Runs whatever the splash has posted within one second, then polls for the activity it
    // starts.
    shadowOf(splash.mainLooper).idleFor(Duration.ofMillis(1000))
    waitFor { shadowOf(splash).peekNextStartedActivity() != null }
    // The main screen is built from the splash's own intent, so it gets the same extras.
    return Robolectric.buildActivity(AppMainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
}

val AppMainActivity.navHost: NavHostFragment
    get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

/** Navigates the main screen to [destination] (with [args]) and returns the fragment shown. */
fun AppMainActivity.open(destination: Int, args: Bundle? = null): Fragment {
    navHost.navController.navigate(destination, args)
    return shown()
}

/** The fragment the main screen shows, once the main looper has run. */
fun AppMainActivity.shown(): Fragment {
    // Navigation commits its fragment change on the main looper; idling makes the new destination
    // primary before it is read.
    shadowOf(Looper.getMainLooper()).idle()
    return navHost.childFragmentManager.primaryNavigationFragment!!
}

/** Lays the list out so that its rows exist as views. */
fun RecyclerView.laidOut(): RecyclerView = apply {
    // A fixed 480 by 1600 measure and layout binds the rows; a row beyond that height gets no view
    // holder and row() fails on !!.
    measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
    layout(0, 0, 480, 1600)
}

fun RecyclerView.row(position: Int): View = laidOut().findViewHolderForAdapterPosition(position)!!.itemView

fun RecyclerView.texts(id: Int): List<String> =
    (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

/** A finger's tap (down, then up) on a row, as the selection tracker sees it. */
fun RecyclerView.tap(position: Int) {
    val r = row(position)
    // The middle of the row, in the list's coordinates, since left and top are relative to the
    // list.
    val x = r.left + r.width / 2f
    val y = r.top + r.height / 2f
    val t = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    // Up 20 ms after down at the same point reads as a tap, not a long press or a drag.
    dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0))
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()
