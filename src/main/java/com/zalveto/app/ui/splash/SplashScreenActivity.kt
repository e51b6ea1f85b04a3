/*
 * Shows a full-screen splash layout and, after a one-second delay, asks SplashViewModel whether a
 * login is needed. The answer comes back as a command on the view model's event LiveData, which
 * the observer maps to the main, register or login screen. Each navigation starts the target
 * activity and finishes the splash. Intent extras "data" and "faxId" are only logged.
 */
package com.zalveto.app.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zalveto.app.R
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.ui.nav.AppMainActivity
import com.zalveto.app.ui.register.RegisterActivity

class SplashScreenActivity : AppCompatActivity() {
    val TAG = "SplashScreenActivity"
    private lateinit var activityViewModel: SplashViewModel
    /**
     * Delay in milliseconds before checkLoginState runs, so 1000 keeps the splash up for one
     * second.
     */
    private val SPLASH_TIME_OUT: Long = 1000 // 1 sec

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // Hides the status bar while the splash is visible.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        activityViewModel = ViewModelProvider(this).get(SplashViewModel::class.java)

        // "toMain", "toRegister" and "toLogin" navigate; "error" and "loginError" open the login
        // screen as well. Other commands are logged and the splash stays up.
        activityViewModel.viewModelEventBridge.observe(this, Observer { s ->
            Log.d(TAG, "Observer called")
            // A null event is skipped, so no screen opens for it.
            if (s != null) {
                Log.d(TAG, "Observable Data is $s")
                when (s.commandName) {
                    "toMain" -> {
                        loadActivityMain()
                    }
                    "toRegister" -> {
                        loadActivityRegister()
                    }
                    "toLogin", "loginError", "error" -> {
                        loadActivityLogin()
                    }
                    else -> {
                        Log.d(TAG, "Ignore ${s.commandName}")
                    }
                }

            }

        })

        /* Show the splash screen for a while, then check the login state to decide where to go. */
        Handler().postDelayed({
            // The Handler is created on the main thread in onCreate, so this call also runs there
            // after the delay.
            checkLoginState()
        }, SPLASH_TIME_OUT)
        val extras = intent.extras
        Log.d(TAG, "******** bundle extras is ${intent.extras} **********")
        Log.d(TAG, "******** bundle data is ${intent.data} **********")
        // Extras are read only for logging, and a launch without extras skips this block.
        if (extras != null) {
            val data = extras.get("data")?.toString()
            Log.d(TAG, "******** bundle data is $data **********")
            val faxId = extras.get("faxId")?.toString()
            Log.d(TAG, "******** bundle faxId is $faxId **********")
        }
    }

    fun checkLoginState() {
        // This returns before any result; the outcome arrives later as a command on
        // viewModelEventBridge.
        activityViewModel.checkIfAuthNeeded()
    }

    fun loadActivityMain() {
        val intent = Intent(this, AppMainActivity::class.java)
        startActivity(intent)
        // Finishing the splash removes it from the back stack, so pressing Back on the next screen
        // does not return here.
        finish()
    }

    fun loadActivityRegister() {
        startActivity(Intent(this, RegisterActivity::class.java))
        finish()
    }

    fun loadActivityLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

}
