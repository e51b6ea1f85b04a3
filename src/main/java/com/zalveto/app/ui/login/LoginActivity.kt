/*
 * Runs a login screen that checks an email and password, asks a LoginViewModel to log in or reset
 * a password, and reacts to the results it publishes. Each request shows a progress bar. One
 * observer on the view model's event bridge hides that bar and sends each event, by its command
 * name, to an error, two-factor, success or reset-result flow. The 2FA event replaces the login
 * button's click handler, so later clicks send the typed code along with the code the event
 * carried.
 */
package com.zalveto.app.ui.login

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns.EMAIL_ADDRESS
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.zalveto.app.R
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.ui.nav.AppMainActivity
import com.zalveto.app.ui.register.RegisterActivity
import com.google.android.material.textfield.TextInputLayout

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var activityViewModel: LoginViewModel

    val TAG="LoginActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // A provider scoped to this activity returns the same LoginViewModel after configuration
        // changes, so the observer below attaches to the surviving instance.
        activityViewModel =  ViewModelProvider(this).get(LoginViewModel::class.java)

        activityViewModel.viewModelEventBridge.observe(this, Observer { liveEvent ->
            Log.d(TAG, "Observer called")
            // Null events are skipped; only non-null ones reach processLiveEvent.
            liveEvent?.let {
                Log.d(TAG, "Observable Data is $it")
                processLiveEvent(it)
            }
        })

        val registerTextView: LinearLayout = findViewById(R.id.register)
        registerTextView.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
            // Finishing removes the login screen from the back stack, so Back from registration
            // does not return here.
            finish()
        }

        val loginBtn  = findViewById<Button>(R.id.login)
        loginBtn.setOnClickListener {
            // validateFormAnyError returns true when something is invalid, so the request is sent
            // only when both fields pass.
            if (!validateFormAnyError()) {

                // This bar stays visible until the view model publishes any event, and
                // processLiveEvent then hides it.
                findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                activityViewModel.doLogin(
                    findViewById<EditText>(R.id.username).text.toString().trim(),
                    findViewById<EditText>(R.id.password).text.toString()
                )
            }
        }

        val forgotTextView = findViewById<TextView>(R.id.forgotText)
        forgotTextView.setOnClickListener {

            val emailStr = findViewById<EditText>(R.id.username).text.toString().trim()

            // The reset link reuses the username field as the email. On failure it shows a
            // different message from the one login validation uses.
            if( emailStr.isNotEmpty() &&  EMAIL_ADDRESS.matcher(emailStr).matches() ){
                sendForgotRequest(emailStr)
            }else {
                findViewById<EditText>(R.id.username).error = getString(R.string.form_forgotemail_required_field)
            }
        }
    }

    /**
     * Builds a dialog whose email field is wrapped in a TextInputLayout with side padding. Submit
     * sends a reset request only for a non-empty, well-formed email.
     */
    private fun showAlertWithTextInputLayout(context: Context) {

        val wrapper = TextInputLayout(context)
        wrapper.setPadding(resources.getDimensionPixelOffset(R.dimen.dp_19),0,resources.getDimensionPixelOffset(R.dimen.dp_19),0)
        val emailEditText = EditText(context)
        wrapper.hint = "Email"
        wrapper.addView(emailEditText)

        val alert = AlertDialog.Builder(context)
            .setTitle("Reset Password")
            .setView(wrapper)
            .setMessage("Please enter your registered email")
            .setPositiveButton("Submit")
            { dialog, which->
                Log.d("Forgot Dialog", "email is ${emailEditText.text}")

                val emailStr = emailEditText.text.toString().trim()

                if( emailStr.isNotEmpty() &&  EMAIL_ADDRESS.matcher(emailStr).matches() ){
                    sendForgotRequest(emailStr)
                }else {
                    emailEditText.error = getString(R.string.form_required_field)
                }
            }
            .setNegativeButton("Cancel")
            { dialog, which-> dialog.cancel() }
            .create()

        alert.show()

    }

    /**
     * Both reset paths go through here, so the progress bar is always shown before the view model
     * is asked.
     */
    private fun sendForgotRequest(email:String) {
        findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        activityViewModel.resetPassword(email)
    }

    // Marks invalid fields and returns true if any field is invalid
    private fun validateFormAnyError(): Boolean {

        val username = findViewById<EditText>(R.id.username).text.toString().trim()
        val password = findViewById<EditText>(R.id.password).text.toString()

        // Both checks always run, so every invalid field gets its error marker, not just the first
        // one.
        var hasError = false

        // A value such as "user" fails the email pattern and is flagged, just as an empty field
        // is.
        if (!( username.isNotEmpty() &&  EMAIL_ADDRESS.matcher(username).matches()) ) {
            hasError = true
            findViewById<EditText>(R.id.username).error = getString(R.string.form_required_field)
        }
        // The password is not trimmed, so a password made only of spaces still counts as present.
        if (password.isEmpty()) {
            findViewById<EditText>(R.id.password).error = getString(R.string.form_required_field)
            hasError = true
        }

        return hasError
    }

    fun handleLoginError(): Unit {

    }

    /**
     * The bar is hidden for every event, including ignored ones. Each branch casts jsonMessage to
     * the type it expects: a String for 2FA and forgotPassword, and a JSONObject for loginPassed.
     */
    fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {

        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE

        when (liveEvent.commandName) {
            "loginError" ->
                runLoginErrorFlow()
            "2FA" ->
                run2FAFlow(liveEvent.jsonMessage as String)
            "loginPassed" ->
                runLoginOkFlow(liveEvent.jsonMessage as JSONObject)
            "forgotPassword" ->
                runForgotPasswordResponseFlow(liveEvent.jsonMessage as String)

            else -> Log.d(TAG, "Ignore ${liveEvent.commandName}")
        }
    }

    private fun runForgotPasswordResponseFlow(response : String) {


        // One builder serves every outcome. A response other than the three below builds no
        // dialog, so nothing is shown.
        val builder = AlertDialog.Builder(this)
        builder.setPositiveButton("Ok") { dialog, which ->
        }

        when(response){
            "noemail" ->{
                builder.setTitle("Password Reset Error")
                builder.setMessage("Provided email is not registered.")
                val dialog: AlertDialog = builder.create()
                // The dialog cannot be cancelled, so the user must press Ok to close it.
                dialog.setCancelable(false)
                dialog.show()

            }
            "error" ->{

                builder.setTitle("Password Reset Error")
                builder.setMessage("There has been an error in processing your request, please try again")
                val dialog: AlertDialog = builder.create()
                dialog.setCancelable(false)
                dialog.show()
            }
            "done" ->{

                builder.setTitle("Password Reset")
                builder.setMessage("Password successfully reset. New password has been emailed.")
                val dialog: AlertDialog = builder.create()
                dialog.setCancelable(false)
                dialog.show()
            }
        }
    }

    private fun run2FAFlow(code: String) {
        findViewById<EditText>(R.id.tfa_etx).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tfa_txt).visibility = View.VISIBLE

        // From now on the login button submits the 2FA code
        val loginBtn  = findViewById<Button>(R.id.login)
        // This replaces the listener set in onCreate. Validation still checks only username and
        // password, not the 2FA field, before do2Fa receives the typed value and the event's code.
        loginBtn.setOnClickListener {
            if (!validateFormAnyError()) {

                findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                activityViewModel.do2Fa(
                    findViewById<EditText>(R.id.tfa_etx).text.toString().trim(),
                    code
                )
            }
        }

    }

    private fun runLoginErrorFlow() {
        // The password is cleared, so a retry needs it typed again. The shake animation plays on
        // the login button.
        findViewById<EditText>(R.id.password).setText("")
        val shake: Animation = AnimationUtils.loadAnimation(applicationContext, R.anim.shake)
        findViewById<Button>(R.id.login).startAnimation(shake)

        val toast = Toast.makeText(applicationContext,
            "Wrong credentials", Toast.LENGTH_LONG)
        toast.show()
    }

    private fun runLoginOkFlow(details: JSONObject) {
        // JSONObject.getString throws a JSONException if firstName or lastName is missing, so the
        // main screen would not be opened.
        val welcomeMsg = "Welcome " + details.getString("firstName") + " " + details.getString("lastName")
        val toast = Toast.makeText(applicationContext,
            welcomeMsg, Toast.LENGTH_LONG)
        toast.show()

        launchMainActivity()
    }

    fun launchMainActivity() {
        startActivity(Intent(applicationContext, AppMainActivity::class.java))
        // Finishing here keeps Back on the main screen from returning to login.
        finish()
    }
}
