/*
 * Hosts a `ContactFragment` in selection mode, giving it the string `"contactSelectMode"` under
 * the argument key `"mode"`, and makes the action bar's up arrow behave like the back button.
 */
package com.zalveto.app.ui.contact

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalveto.app.R
import com.zalveto.app.ui.nav.ui.contact.ContactFragment

class ContactSelectActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_select)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // A new fragment and transaction are built on every `onCreate`, but the transaction is
        // committed only on first creation.
        val contactFragment = ContactFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val extras = Bundle()
        extras.putString("mode", "contactSelectMode")
        contactFragment.setArguments(extras)
        fragmentTransaction.add(R.id.fragmentContainer, contactFragment)
        // After a re-creation the fragment manager restores the earlier fragment itself.
        if (savedInstanceState == null) fragmentTransaction.commit()
    }

    /**
     * Returning `true` marks up navigation as handled after it has been turned into a back press.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
