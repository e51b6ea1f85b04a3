/*
 * Sets up the main screen. It wires the drawer menu and the action bar to the nav controller of
 * the host fragment, then observes the activity's view model for commands. A "logout" command
 * opens the login screen and closes this one. A "loginError" command asks the view model to log
 * out. Any other command is only logged. The observer is registered before checkFcmTokenStatus is
 * called, so an event posted by that call has a listener.
 */
package com.zalveto.app.ui.nav

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView
import com.zalveto.app.R
import com.zalveto.app.ui.login.LoginActivity

/**
 * Main screen: a drawer over the navigation graph of the fragments under ui/nav/ui.
 */
class AppMainActivity : AppCompatActivity() {
    val TAG = "AppMainActivity"
    private lateinit var activityViewModel: AppMainViewModel
    private lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_main)
        val navView: NavigationView = findViewById(R.id.nav_view)
        // The controller comes from the NavHostFragment in the inflated layout, so this lookup
        // must follow setContentView.
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // The top-level destinations are the drawer's menu items, so those screens show the drawer
        // icon instead of Up.
        appBarConfiguration = AppBarConfiguration(navView.menu, findViewById<DrawerLayout>(R.id.drawer_layout))
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        activityViewModel = ViewModelProvider(this).get(AppMainViewModel::class.java)
        // The observer is bound to this activity's lifecycle, so commands are delivered only while
        // it is started.
        activityViewModel.viewModelEventBridge.observe(this, Observer { s ->
            Log.d(TAG, "Observable Data is $s")
            when (s?.commandName) {
                "logout" -> {
                    startActivity(Intent(this, LoginActivity::class.java))
                    // Finishing the activity keeps Back from returning to the main screen after
                    // logging out.
                    finish()
                }
                "loginError" -> logoutAction()
                else -> Log.d(TAG, "Ignore ${s?.commandName}")
            }
        })
        activityViewModel.checkFcmTokenStatus()
    }

    /**
     * At a top-level destination, navigateUp with this configuration opens the drawer; otherwise
     * it pops the graph. The call falls back to the default only when neither happens.
     */
    override fun onSupportNavigateUp(): Boolean =
        navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()

    fun logoutAction() {
        activityViewModel.logoutAction()
    }
}
