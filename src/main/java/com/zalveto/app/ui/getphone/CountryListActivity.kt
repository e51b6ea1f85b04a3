/*
 * Shows the countries available to the logged-in user in a RecyclerView, then hands the tapped
 * country on to SearchPhoneParamActivity and relays that activity's result back to its own caller.
 * onCreate builds the adapter first, because the SelectionTracker's key provider wraps it. It then
 * builds the tracker, restores any saved state and starts the network load. A tap does three
 * things: it stores the row index in the adapter's checkedPosition, it launches the search screen,
 * and its OnItemActivatedListener handles it. Any selection the tracker itself records is cleared
 * at once, so the adapter's checkedPosition is the only record of the chosen row.
 */
package com.zalveto.app.ui.getphone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.OnItemActivatedListener
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.zalveto.app.R
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CountryListActivity : AppCompatActivity() {


    val TAG = "CountryListActivity"
    /**
     * Request code for the search screen; onActivityResult acts only on results that carry this
     * code.
     */
    private val NUMBER_SELECT_REQUEST = 101
    /**
     * Assigned in selectionTrackerCode, which must run before onRestoreInstanceState or
     * onSaveInstanceState touch it.
     */
    private lateinit var mSelectionTracker: SelectionTracker<String>
    private lateinit var adapter: CountryListAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_list)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val countriesRV = findViewById<RecyclerView>(R.id.country_list_rc_view)
        countriesRV.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )

        // Starting from an empty list lets the tracker's key provider and lookup query the adapter
        // before the network response arrives.
        adapter = CountryListAdapter()
        adapter.setCountryVO(emptyList())
        countriesRV.adapter = adapter
        countriesRV.layoutManager = LinearLayoutManager(this)

        //select country inorder to get phone
        selectionTrackerCode(countriesRV)

        // Restoring only works here because selectionTrackerCode has already built the tracker.
        if (savedInstanceState != null) {
            mSelectionTracker.onRestoreInstanceState(savedInstanceState)
        }

        getCountries()
    }


    private fun selectionTrackerCode(recyclerView: RecyclerView) {

        //items selection tracking
        mSelectionTracker = SelectionTracker.Builder(
            "country-selection-id",
            recyclerView,
            CountryListAdapter.StringItemKeyProvider(
                ItemKeyProvider.SCOPE_MAPPED,
                adapter
            ),
            CountryListAdapter.StringItemDetailsLookup(recyclerView),
            StorageStrategy.createStringStorage()
        ).withOnItemActivatedListener(object : OnItemActivatedListener<String> {
            // Activation is the plain tap path; returning true marks the event as handled.
            // notifyDataSetChanged rebinds every row so the previous check mark is redrawn too.
            override fun onItemActivated(item: ItemDetailsLookup.ItemDetails<String>, e: MotionEvent): Boolean {

                adapter.checkedPosition = item.position
                adapter.notifyDataSetChanged()
                getSelection(item.position)

                return true
            }
        })
            .withSelectionPredicate(SelectionPredicates.createSelectSingleAnything())
            .build()

        mSelectionTracker.let {
            it.addObserver(
                object : SelectionTracker.SelectionObserver<String>() {
                    // Any selection change, including one restored from saved state, triggers a
                    // clear on the main thread, so the tracker never holds a selection for long.
                    override fun onItemStateChanged(key: String, selected: Boolean) {
                        super.onItemStateChanged(key, selected)
                        counterSection()
                    }
                })
        }

        adapter.setSelectionTracker(mSelectionTracker)
    }

    // Drops any selection right away; the checked row is tracked by the adapter instead
    private fun counterSection() = GlobalScope.launch(Dispatchers.Main) {


        // clearSelection fires onItemStateChanged again with selected false, which launches this
        // coroutine once more; this guard makes that second run do nothing, so the chain stops.
        if (mSelectionTracker.hasSelection()) {
            mSelectionTracker.clearSelection()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mSelectionTracker.onSaveInstanceState(outState)
    }

    @Throws(JSONException::class)
    fun getCountriesDummy() {
        findViewById<ProgressBar>(R.id.countrylist_loading).visibility = View.VISIBLE
        adapter.setCountryVO(getTempData())
        findViewById<ProgressBar>(R.id.countrylist_loading).visibility = View.GONE

    }

    /**
     * Shows the progress bar, then requests the country list with the user's bearer token. If no
     * user is logged in, it returns without a request and the list stays empty.
     */
    fun getCountries() {
        findViewById<ProgressBar>(R.id.countrylist_loading).visibility = View.VISIBLE

        val currentLoggedInUser = AppConstants.loggedInUser

        if (currentLoggedInUser == null) {
            return
        }

        AndroidNetworking.get(AppConstants.BASE_URL + "api/user/available-countries")
            .addHeaders("Authorization", "Bearer " + currentLoggedInUser.authToken)
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray) {

                    val countryList: MutableList<JSONObject> = mutableListOf()
                    // Each object gains a "strKey" equal to its index as a string, so the third
                    // country gets "2"; this gives every row a distinct string.
                    for (i in 0 until response.length()) {
                        val countryObj = response.getJSONObject(i)
                        countryObj.put("strKey", "$i")
                        countryList.add(countryObj)
                    }

                    // Replaces the adapter's whole list with the parsed countries.
                    adapter.setCountryVO(countryList.toList())
                    findViewById<ProgressBar>(R.id.countrylist_loading).visibility = View.GONE
                }

                // A failed request is logged and the progress bar hidden; the list stays empty.
                override fun onError(error: ANError) {
                    Log.d(TAG, error.toString())
                    findViewById<ProgressBar>(R.id.countrylist_loading).visibility = View.GONE
                }
            })
    }

    /**
     * Looks up the row by position and copies only countryName and countryCode into a fresh JSON
     * object. getString throws JSONException if either field is absent. That object travels as the
     * "request" string extra.
     */
    fun getSelection(position: Int) {
        val countryObj = adapter.getItemWithPosition(position)
        Log.d(
            TAG,
            "country" + " " + countryObj.getString("countryName") + " " + countryObj.getString("countryCode")
        )

        var previousRequest = JSONObject()
        previousRequest.put(
            "countryName",
            countryObj.getString("countryName")
        )
        previousRequest.put("countryCode", countryObj.getString("countryCode"))

        val searchIntent = Intent(this, SearchPhoneParamActivity::class.java)
        searchIntent.putExtra("request", previousRequest.toString())
        startActivityForResult(searchIntent, NUMBER_SELECT_REQUEST)
    }

    @Throws(JSONException::class)
    fun getTempData(): List<JSONObject> {

        var countryList: MutableList<JSONObject> = mutableListOf()

        var tempObj = JSONObject()
        tempObj.put("strKey", "0")
            .put("countryName", "America")
            .put("countryCode", "US")

        countryList.add(tempObj)

        for (i in 1..4) {
            tempObj = JSONObject()
            tempObj.put("strKey", "0")
                .put("countryName", "name $i")
                .put("countryCode", "code $i")

            countryList.add(tempObj)
        }

        return countryList.toList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "Message is " + requestCode + " " + resultCode + " " + data)
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores cancelled results and any other request codes.
        if (resultCode == RESULT_OK && requestCode == NUMBER_SELECT_REQUEST) {
            val resultJson = data?.extras?.getString("result")
            val returnResponse = JSONObject(resultJson.toString())

            // optString returns an empty string when "for" is missing, so such results leave this
            // screen open. A match on "CountryListActivity" in any letter case relabels the object
            // for NumberFragment and returns it whole to this activity's caller.
            if ("CountryListActivity".equals(returnResponse.optString("for"), ignoreCase = true)) {
                returnResponse.put("for", "NumberFragment")
                val intent = Intent()
                intent.putExtra("result", returnResponse.toString())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Up acts like Back. No result was set on this path, so the caller receives RESULT_CANCELED.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
