package com.zalveto.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.data.domain.Contact
import com.zalveto.app.ui.nav.AppMainActivity
import com.zalveto.app.ui.nav.ui.open
import com.zalveto.app.ui.nav.ui.shown
import com.zalveto.app.ui.nav.ui.tab.TabLayoutFragment
import com.zalveto.app.ui.nav.ui.tab.inbox.InboxFragment
import com.zalveto.app.ui.nav.ui.tab.outbox.OutboxFragment
import com.zalveto.app.util.AppConstants
import faxserver.FaxServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Ann logged in with a fax number; Bob, another account with a number, is her contact "Bobby". */
abstract class FaxTestSupport : AppTestSupport() {
    lateinit var server: FaxServer
    lateinit var token: String
    val ann = "ann@example.com"
    val bob = "bob@example.com"
    val annPhone = "+14155550101"
    val bobPhone = "+14155550102"
    /**
     * A minimal PDF body, enough for the server to count one page.
     */
    val pdf = "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF".toByteArray()

    fun loginAnn() {
        server = startServer()
        // The stored user's token is what api and folder use to act as Ann.
        token = storeActiveUser(server, ann).authToken!!
        // The logged-in user is built from the server's details, so the contact's userId below
        // matches Ann's id.
        AppConstants.updateLoggedInUserJson(api("api/user/details"), token)
        server.addPhone(ann, annPhone)
        server.createAccount("Bob", "Ray", bob, "5550102", "secret2")
        server.addPhone(bob, bobPhone)
        // The contact's name "Bobby" is what the detail screens show after Bob's number.
        val contact = Contact("c1").apply {
            contactName = "Bobby"; phoneNumber = bobPhone; userId = AppConstants.loggedInUser!!.id
        }
        runBlocking { db.contactDao().saveOrUpdateContact(contact) }
    }

    /** Bob's fax to Ann, delivered; returns the id of Ann's inbox copy. */
    fun faxFromBob(): String {
        server.sendFax(bob, bobPhone, annPhone, pdf, null)
        // A sent fax reaches the inbox only once completeSending runs.
        server.completeSending()
        // The inbox lists newest first, so index 0 is this fax.
        return folder("inbox").getJSONObject(0).getString("id")
    }

    /** One of Ann's fax folders as the server lists it. */
    fun folder(name: String) = JSONArray(call("api/payload/fax/$name"))

    /** A call on the server as Ann (a POST when [body] is given), as a JSON object. */
    fun api(path: String, body: JSONObject? = null) = JSONObject(call(path, body))

    /** Sets a fax attribute on the server, as the app's bulk-update does. */
    fun update(id: String, name: String, value: Int) =
        api("api/payload/faxlog/bulk-update", JSONObject().put("name", name).put("value", "$value").put("ids", JSONArray().put(id)))

    /**
     * A blocking call on the test thread; the body is returned as text.
     */
    private fun call(path: String, body: JSONObject? = null): String = OkHttpClient().newCall(
        Request.Builder().url(server.baseUrl() + path).header("Authorization", "Bearer $token")
            .apply { body?.let { post(it.toString().toRequestBody("application/json".toMediaType())) } }.build()
    ).execute().use { it.body!!.string() }

    /** The main screen, as after login. */
    fun openMain(): AppMainActivity = Robolectric.buildActivity(AppMainActivity::class.java).setup().get()

    /** The Inbox and Outbox tabs of the Faxes screen, navigated to unless shown. */
    fun AppMainActivity.tabs(): Pair<InboxFragment, OutboxFragment> {
        // Reuses the Faxes screen when it is shown; otherwise it is opened from the drawer.
        val pages = (shown() as? TabLayoutFragment ?: open(R.id.nav_fax) as TabLayoutFragment).childFragmentManager.fragments
        return pages.filterIsInstance<InboxFragment>().single() to pages.filterIsInstance<OutboxFragment>().single()
    }

    /** Taps [row], which opens a screen for a result, and starts that screen as the host would. */
    fun <T : Activity> openFor(host: Activity, row: View, screen: Class<T>): Pair<Intent, T> {
        row.performClick()
        // nextStartedActivity takes the intent off the queue, so each call sees the next screen.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return intent to Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Hands the finished [screen]'s result back to [host], which started it with [intent]. */
    fun returnResult(host: Activity, intent: Intent, screen: Activity) {
        assertTrue(screen.isFinishing)
        // The result goes back with the same intent the host started, so it reaches the matching
        // request.
        shadowOf(host).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** The list's rows once [count] have arrived, laid out. */
    fun rows(list: RecyclerView, count: Int): List<View> {
        // Rows arrive through background work, so their count is awaited first.
        waitFor { list.adapter!!.itemCount == count }
        // The list is measured and laid out by hand so its view holders exist; 3000 pixels fits
        // the rows used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        return (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun View.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
}
