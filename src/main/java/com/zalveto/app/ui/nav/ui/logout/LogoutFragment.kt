/*
 * Asks the user to confirm logout as soon as the screen's view is created, and goes to the login
 * screen once logout is confirmed. Confirming hands the logout to the host activity when it is an
 * AppMainActivity, and cancelling pops this destination off the navigation back stack. The view
 * model's event LiveData is observed too, and a "logout" command there runs the same step that
 * starts LoginActivity and finishes the host.
 */
package com.zalveto.app.ui.nav.ui.logout

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.lifecycle.ViewModelProvider

import com.zalveto.app.R
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.ui.nav.AppMainActivity

class LogoutFragment : Fragment() {
    private lateinit var fragViewModel: LogoutViewModel
    val TAG = "LogoutFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragViewModel =
            ViewModelProvider(this).get(LogoutViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_logout, container, false)

        // Observing with viewLifecycleOwner ties the observer to this view, so it is dropped when
        // the view is destroyed and added again on the next onCreateView.
        fragViewModel.viewModelEventBridge.observe(viewLifecycleOwner) {
            Log.d(TAG, "Observer called")
            it?.let { bridge ->
                Log.d(TAG, "Observable Data is $bridge")
                when (bridge.commandName) {
                    "logout" -> logoutAction()
                    else -> Log.d(TAG, "Ignore ${bridge.commandName}")
                }
            }
        }
        showLogoutDialog()
        return root
    }
    fun showLogoutDialog()
    {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Logout")
        builder.setMessage("Are you sure to leave the app")
        builder.setPositiveButton("Yes") { _, _ ->
            runLogout()
        }.setNegativeButton("Cancel") { _, _ ->
            NavHostFragment.findNavController(this).popBackStack();
        }
        val dialog = builder.create()
        // Not cancelable, so back or a tap outside cannot dismiss it, and Yes and Cancel are the
        // only ways out.
        dialog.setCancelable(false)
        dialog.show()
    }
    fun runLogout()
    {
        val activity = getActivity()
        if (activity is AppMainActivity) {
            activity.logoutAction()
        }
    }
    fun logoutAction()
    {
        startActivity(Intent(getContext(), LoginActivity::class.java))
        getActivity()?.finish()
    }
}
