/*
 * A small screen that takes typed text and hands it back, trimmed, to whichever activity started
 * it for a result. Tapping the button builds the reply and closes the screen.
 */
package com.zalveto.app.ui.nav.ui.send

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.zalveto.app.R

class AddTextActivity: AppCompatActivity() {
    val TAG = "AddTextActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_text)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.addTextBtn).setOnClickListener {
            sendText()
        }
    }

    private fun sendText() {
        val text = findViewById<EditText>(R.id.addTextEditText)
        val content = text.text.toString()
        // Leading and trailing whitespace is removed. Nothing here rejects input that ends up
        // empty, so the caller receives whatever remains.
        val trimmedContent = content.trim()
        val intent = Intent()
        intent.putExtra("result", trimmedContent)
        // The result is set before finish() so the caller's result callback receives the result
        // extra.
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves like Back, which closes without a result, so the caller sees a
        // cancel.
        onBackPressed()
        return true
    }
}
