/*
 * Lets the user pick a phone type and an optional postal code for a country handed in by the
 * caller, fetches matching phone numbers from the server and returns the one the user taps.
 * onCreate reads the "request" extra into jsonResult, sets up the list and its selection tracker,
 * then loads the phone types that fill the spinner. The search button posts the spinner choice and
 * the postal code, and the JSON array that comes back fills the list. Activating a row copies that
 * row's fields into jsonResult and finishes with RESULT_OK, passing the object as the "result"
 * extra. jsonResult is lateinit and must be set by parseIntent before either network call or
 * getSelection runs.
 */
package com.zalveto.app.ui.getphone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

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
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.zalveto.app.R
import com.zalveto.app.util.AppConstants

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class SearchPhoneParamActivity : AppCompatActivity() {

    /**
     * Holds the PhoneVO rows shown in the list; the key provider and getSelection also read rows
     * from it.
     */
    private lateinit var adapter: GetPhoneListAdapter
    val TAG = "SearchPHPActivity"
    private lateinit var spinerAdapter: ArrayAdapter<String>
    /**
     * Parsed from the "request" extra and assigned only when the intent carries extras; reading it
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var jsonResult: JSONObject
    private lateinit var mSelectionTracker: SelectionTracker<String>
    private var dummyPhoneList: List<PhoneVO>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_phone_param)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Runs after setContentView because parseIntent looks up the country label view.
        parseIntent(intent)
        val recyclerView = findViewById<RecyclerView>(R.id.spp_phone_list_rc_view)
        recyclerView.addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )
        adapter = GetPhoneListAdapter()
        // Starts empty, so the list stays blank until a search returns.
        adapter.setPhoneVO(emptyList<PhoneVO>())
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Built after adapter is assigned, because the key provider and
        // adapter.setSelectionTracker both use it.
        selectionTrackerCode(recyclerView)
        // Placeholder only; populateSpinner replaces it once the phone types arrive.
        spinerAdapter =  ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, emptyList<String>())
        val btnSearch =  findViewById<Button>(R.id.spp_search_btn)
        btnSearch.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val spinner =  findViewById<Spinner>(R.id.spp_spinner_phone_type)
                // If the spinner has no items, because the types are still loading or failed to
                // load, selectedItem is null and no search is sent.
                spinner.selectedItem?.let { getPhoneData(it.toString()) }
            }

        })
        // Restored only after selectionTrackerCode has built the tracker.
        if (savedInstanceState != null) {
            mSelectionTracker.onRestoreInstanceState(savedInstanceState)
        }
        getCountriesPhoneTypes()

    }
    private fun parseIntent(intent: Intent) {

        val bundle = intent.extras
        bundle?.let {
            val requestStr = bundle["request"]
            jsonResult = JSONObject(requestStr?.toString())
            val countryLabel = findViewById<TextView>(R.id.spp_text_country_name)
            countryLabel.text = jsonResult.optString("countryName")
        }

    }
    /**
     * Builds a new adapter on each call rather than updating the old one.
     */
    fun populateSpinner(listPhoneTypes: List<String>)
    {
        spinerAdapter =  ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listPhoneTypes)
        val spinner =  findViewById<Spinner>(R.id.spp_spinner_phone_type)
        spinner.setAdapter(spinerAdapter)
    }
    /**
     * Rows are keyed by strings and at most one row can be selected at a time.
     */
    private fun selectionTrackerCode(recyclerView: RecyclerView) {
        mSelectionTracker = SelectionTracker.Builder<String>(
            "phone-selection-id",
            recyclerView, GetPhoneListAdapter.StringItemKeyProvider(ItemKeyProvider.SCOPE_MAPPED, adapter),
            GetPhoneListAdapter.StringItemDetailsLookup(recyclerView),
            StorageStrategy.createStringStorage()
        ).withOnItemActivatedListener(object : OnItemActivatedListener<String> {
            // A tap activates the row: checkedPosition marks it, every row is rebound to show the
            // mark, and getSelection then returns the result and finishes.
            override fun onItemActivated(item: ItemDetailsLookup.ItemDetails<String>,
                                         e: MotionEvent): Boolean {
                adapter.checkedPosition = item.position
                adapter.notifyDataSetChanged()
                getSelection(item.position)
                return true
            }
        }).withSelectionPredicate(SelectionPredicates.createSelectSingleAnything())
            .build()
        // Every selection change calls counterSection, which clears it again, so the tracker keeps
        // no selection and checkedPosition alone marks the chosen row.
        mSelectionTracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
            override fun onItemStateChanged(key: String, selected: Boolean) {
                super.onItemStateChanged(key, selected)
                counterSection()
            }

        })
        adapter.setSelectionTracker(mSelectionTracker)
    }
    // Activation is handled directly, so any tracked selection is dropped again
    private fun counterSection(): Job = GlobalScope.launch(Dispatchers.Main) {
        // Dispatchers.Main posts the job instead of running it inline, so the clear happens after
        // the observer callback returns. Clearing fires onItemStateChanged again with selected
        // false, and that second job finds no selection and does nothing.
        if (mSelectionTracker.hasSelection()) {
            mSelectionTracker.clearSelection()

        }
    }
    fun getCountriesPhoneTypes()
    {
        // With no logged-in user nothing is requested and the spinner stays empty.
        var loggedInUser = AppConstants.loggedInUser
        loggedInUser?.run {
            val spinerProgressView = findViewById<ProgressBar>(R.id.ssp_phone_list_loading)
            spinerProgressView.visibility = View.VISIBLE
            // The country code from the request fills the path, and authToken comes from the
            // logged-in user through run.
            AndroidNetworking.get(AppConstants.BASE_URL+"api/user/country-phone-type/{countryCode}")
                .addPathParameter("countryCode",jsonResult.optString("countryCode"))
                .addHeaders("Authorization","Bearer "+authToken)
                .build().getAsJSONObject(object : JSONObjectRequestListener{
                    override fun onResponse(response: JSONObject) {
                        // Expects "subscription" to be an array of strings, added in order; for
                        // example ["Local","Mobile"] gives two items, with "Local" shown first.
                        val arrPhoneTypes = response.getJSONArray("subscription")
                        var listPhoneTypes : MutableList<String> = ArrayList()
                        arrPhoneTypes?.let {
                            val len = arrPhoneTypes.length()
                            for (i in 0 until len) {
                                val typeName = arrPhoneTypes.getString(i)
                                listPhoneTypes.add(typeName)
                            }
                        }
                        populateSpinner(listPhoneTypes.toList())
                        val spinerProgressView = findViewById<ProgressBar>(R.id.ssp_phone_list_loading)
                        // The loader is hidden only after the spinner has its items.
                        spinerProgressView.visibility = View.GONE
                    }

                    // On failure the loader is hidden and the spinner stays empty, so the search
                    // button does nothing.
                    override fun onError(error: ANError) {
                        Log.d(TAG,error.toString())
                        findViewById<ProgressBar>(R.id.ssp_phone_list_loading).visibility = View.GONE

                    }

                })

        }
    }
    fun getPhoneData(phoneType:String)
    {
        var loggedInUser = AppConstants.loggedInUser
        // The body always carries phoneType. areaCode is added only when the postal code field is
        // not blank, and trimmed: "  10001 " is sent as "10001", while "   " is left out.
        var jsonObjectSearchParam = JSONObject()
        jsonObjectSearchParam.put("phoneType",phoneType)
        val edit = findViewById<EditText>(R.id.spp_edit_postal_code)
        var strVal = edit.text.toString()
        if (strVal.trim().length!=0){
            val edit = findViewById<EditText>(R.id.spp_edit_postal_code)
            var areaText = edit.text.toString()
            jsonObjectSearchParam.put("areaCode",areaText.trim())
        }

        loggedInUser?.run {
            val spinerProgressView = findViewById<ProgressBar>(R.id.ssp_phone_list_loading)
            spinerProgressView.visibility = View.VISIBLE
            // POSTs the search and expects a JSON array of phone objects in return.
            AndroidNetworking.post(AppConstants.BASE_URL+"api/user/country-phone-list/{countryCode}")
                .addPathParameter("countryCode",jsonResult.optString("countryCode"))
                .addHeaders("Authorization","Bearer "+authToken)
                .addJSONObjectBody(jsonObjectSearchParam)
                .build().getAsJSONArray(object : JSONArrayRequestListener {
                    override fun onResponse(response: JSONArray) {
                        var listPhoneData : MutableList<PhoneVO> = ArrayList()
                        response.let {
                            var countAll = response.length()
                            for (i in 0 until countAll) {
                                val dataJson = response.getJSONObject(i)
                                // The id is the row's index in this response, not a server id, so
                                // keys only hold within one result set.
                                var id = "$i"
                                var friendlyName = dataJson.optString("friendlyName")
                                var realPhone = dataJson.optString("phoneNumber")
                                // Joins locality and region with a hyphen; optString gives "" for
                                // a missing field, so locality "Austin" with no region becomes
                                // "Austin-".
                                var region = dataJson.optString("locality") + "-" +dataJson.optString("region")
                                var postalCode = dataJson.optString("postalCode")
                                listPhoneData.add(PhoneVO(id, friendlyName, realPhone, region,postalCode))
                            }
                        }
                        // Replaces the whole list with the new results.
                        adapter.setPhoneVO(listPhoneData.toList())
                        val spinerProgressView = findViewById<ProgressBar>(R.id.ssp_phone_list_loading)
                        spinerProgressView.visibility = View.GONE
                    }

                    // On failure the list keeps whatever results it already showed.
                    override fun onError(error: ANError) {
                        Log.d(TAG, error.toString())
                        findViewById<ProgressBar>(R.id.ssp_phone_list_loading).visibility = View.GONE
                    }

                })

        }
    }
    /**
     * Fills the list synchronously with ten generated rows; the loader is shown and hidden within
     * the same call.
     */
    fun getPhoneDataDummy()
    {
        val spinerProgressView = findViewById<ProgressBar>(R.id.ssp_phone_list_loading)
        spinerProgressView.visibility = View.VISIBLE

        val tempData = getTempData()
        spinerProgressView.visibility = View.GONE
        adapter.setPhoneVO(tempData)
    }
    /**
     * Builds rows for i from 0 to 9; for i = 3 that gives id "3", friendly name "friendlyPhone 3"
     * and postal code "country 3".
     */
    fun getTempData(): List<PhoneVO> {
        var listPhoneData : MutableList<PhoneVO> = ArrayList()
        for (i in 0 until 10)
        {
            var id = "$i"
            var friendlyName = "friendlyPhone $i"
            var realPhone = "RealPhone $i"
            var region = "region $i"
            var postalCode = "country $i"
            listPhoneData.add(PhoneVO(id, friendlyName, realPhone, region,postalCode))

        }
        var listPhones = listPhoneData.toList()
        return listPhones
    }

    /**
     * position comes from the activated row. jsonResult is changed in place, so the returned
     * object keeps the original request fields and gains the chosen phone's fields, with "for" set
     * to "CountryListActivity".
     */
    fun getSelection(position:Int)
    {
        var selectedItem = adapter.getItemWithPosition(position)
        Log.d(TAG,"Phone data =  "+selectedItem.realPhone + "  - "+ selectedItem.friendlyPhone)

        jsonResult.let{
            jsonResult.put("for","CountryListActivity")
            jsonResult.put("realPhone",selectedItem.realPhone)
            jsonResult.put("friendlyPhone",selectedItem.friendlyPhone)
            jsonResult.put("region",selectedItem.region)
        }
        val result = Intent()
        result.putExtra("result", jsonResult.toString())

        // The result is set before finish so the caller receives it.
        setResult(Activity.RESULT_OK, result)
        finish()
    }
    /**
     * The up arrow acts as back and leaves without setting a result, so the caller gets
     * RESULT_CANCELED.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
