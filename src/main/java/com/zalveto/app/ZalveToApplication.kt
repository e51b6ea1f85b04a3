/*
 * Sets up the whole application before any activity or service runs. It initializes the
 * AndroidNetworking client that UserRepo later calls. It also installs the default EventBus with
 * the MyEventBusIndex subscriber index, so later EventBus.getDefault() calls, such as the push
 * service's post, get this configured bus. addNetworkListerer is not called from onCreate, and its
 * listener only logs connection quality.
 */
package com.zalveto.app

import android.app.Application
import android.content.res.Configuration
import android.util.Log
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ConnectionQuality
import com.androidnetworking.interfaces.ConnectionQualityChangeListener
import org.greenrobot.eventbus.EventBus

class ZalveToApplication : Application() {
    val TAG : String = "ZalveToApplication"

    override fun onCreate() {
        super.onCreate()

        AndroidNetworking.initialize(applicationContext)

        // This must run before anything calls EventBus.getDefault(), because
        // installDefaultEventBus throws if a default bus already exists.
        EventBus.builder().addIndex(MyEventBusIndex()).installDefaultEventBus()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    fun addNetworkListerer(){
        Log.d(TAG,"Going to add Network Listener")
        AndroidNetworking.setConnectionQualityChangeListener(object : ConnectionQualityChangeListener {
            override fun onChange(
                currentConnectionQuality: ConnectionQuality,
                currentBandwidth: Int
            ) {
                Log.d(TAG,"Network Listener called ")
                // Qualities without a branch here, such as GOOD or MODERATE, only produce the
                // generic log line above.
                if (currentConnectionQuality == ConnectionQuality.EXCELLENT) {
                    Log.d(TAG, "ConnectionQuality.EXCELLENT")
                }
                else if (currentConnectionQuality == ConnectionQuality.POOR) {
                    Log.d(TAG, "ConnectionQuality.POOR")
                }
                else if (currentConnectionQuality == ConnectionQuality.UNKNOWN) {
                    Log.d(TAG, "ConnectionQuality.UNKNOWN")
                }
            }
        })
    }



}
