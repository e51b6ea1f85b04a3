/*
 * Registration screen that checks the form locally, hands the entered details and password to
 * RegisterViewModel, and reacts to the outcome event the view model publishes through LiveData.
 * The progress bar shown on submit is hidden again by processLiveEvent whatever the outcome. A
 * successful registration and the have-account link both open LoginActivity and close this screen.
 */
package com.zalveto.app.ui.register

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zalveto.app.R
import com.zalveto.app.data.domain.User
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.ui.login.LoginActivity

class RegisterActivity : AppCompatActivity() {

    private lateinit var activityViewModel: RegisterViewModel
    val TAG = "RegisterActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        activityViewModel = ViewModelProvider(this).get(RegisterViewModel::class.java)

        // The observer is bound to this activity's lifecycle, so events arrive only while it is
        // started; null values never reach processLiveEvent.
        activityViewModel.viewModelEventBridge.observe(this, Observer { observableData ->
            Log.d(TAG, "Observer called")
            if (null != observableData) {
                Log.d(TAG, "Observable Data is $observableData")
                processLiveEvent(observableData)
            }
        })

        var haveAccount = findViewById<LinearLayout>(R.id.register_have_account)
        haveAccount.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }

        var submitButton = findViewById<Button>(R.id.registerSubmit)
        submitButton.setOnClickListener {
            // validateFormAnyError returns true when something is wrong, hence the negation; on
            // any error nothing is sent and the field errors stay shown.
            if (!validateFormAnyError()) {
                var progressBar = findViewById<ProgressBar>(R.id.register_loading)
                progressBar.visibility = View.VISIBLE
                val email = findViewById<EditText>(R.id.register_email).text.toString().trim()
                // The second constructor argument is a fixed placeholder; the typed password
                // reaches doRegistration as its own argument instead.
                var user = User(email, "empty")
                user.firstName = findViewById<EditText>(R.id.register_first_name).text.toString().trim()
                user.lastName = findViewById<EditText>(R.id.register_last_name).text.toString().trim()
                user.phone = findViewById<EditText>(R.id.register_phone).text.toString().trim()
                activityViewModel.doRegistration(user, findViewById<EditText>(R.id.register_password).text.toString())
            }
        }

    }

    /**
     * Runs every check instead of stopping at the first, so all bad fields are marked at once. For
     * example, a valid email with an 8-character password and a matching confirmation flags only
     * the password field, because at least 9 characters are required.
     */
    private  fun validateFormAnyError() : Boolean {
        var anyError = false
        val email = findViewById<EditText>(R.id.register_email).text.toString().trim()
        val password1 = findViewById<EditText>(R.id.register_password).text.toString()
        val password2 = findViewById<EditText>(R.id.register_password_2).text.toString()
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            findViewById<EditText>(R.id.register_email).error = getString(R.string.form_required_field)
            anyError = true
        }
        if (password1.isEmpty() || password1.length < 9) {
            findViewById<EditText>(R.id.register_password).error = getString(R.string.invalid_password)
            anyError = true
        }
        // The confirmation is compared untrimmed and exactly against the first password.
        if (password2.isEmpty() || password2 != password1) {
            findViewById<EditText>(R.id.register_password_2).error = getString(R.string.prompt_confirm_password_notmatch)
            anyError = true
        }

        return anyError
    }
    /**
     * Hides the spinner first so the form is usable again whatever command arrived, then maps the
     * command name to a reaction.
     */
    fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {
        var progressBar = findViewById<ProgressBar>(R.id.register_loading)
        progressBar.visibility = View.GONE

        when (liveEvent.commandName) {
            "RegDone" -> {
                runRegistrationOkFlow()
            }
            "RegError" -> {
                runRegistrationErrorFlow()
            }
            "RegDuplicate" -> {
                // A duplicate email is reported on the email field itself rather than in a dialog.
                val email = findViewById<EditText>(R.id.register_email)
                email.error = getString(R.string.duplicate_email)
            } "RegFailed" -> {
                runRegistrationErrorFlow()
            }  else -> {
                Log.d(TAG, "Ignore $liveEvent.commandName")
            }

        }

    }

    /**
     * The dialog cannot be cancelled, so Ok is the only way out; it opens the login screen and
     * finishes this one.
     */
    private fun runRegistrationOkFlow() {
        val dialogBuilder = AlertDialog.Builder(this)

        dialogBuilder.setTitle("Registration")

        dialogBuilder.setMessage("Successfully registered. Please login")

        dialogBuilder.setPositiveButton("Ok") { dialog, id ->
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }

        val alertDialog = dialogBuilder.create()
        alertDialog.setCancelable(false)

        alertDialog.show()

    }
    /**
     * Shared by RegError and RegFailed; the dialog is cancellable and leaves the form filled in
     * for another try.
     */
    private fun runRegistrationErrorFlow() {
        val dialogBuilder = AlertDialog.Builder(this)

        dialogBuilder.setTitle("Registration")

        dialogBuilder.setMessage("Registration failed please try again!")

        dialogBuilder.setPositiveButton("Ok") { dialog, id -> }

        val alertDialog = dialogBuilder.create()

        alertDialog.show()
    }
}
