/*
 * Shows the tools screen: the fragment inflates its layout and copies the text held by
 * ToolsViewModel into a single TextView.
 */
package com.zalveto.app.ui.nav.ui.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.zalveto.app.R

class ToolsFragment : Fragment() {

    private lateinit var toolsViewModel: ToolsViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        toolsViewModel =
                ViewModelProvider(this).get(ToolsViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_tools, container, false)
        val textView: TextView = root.findViewById(R.id.text_tools)
        // Observing with viewLifecycleOwner rather than the fragment ends updates when the view is
        // destroyed, so the captured textView is never written after its view is gone.
        toolsViewModel.text.observe(viewLifecycleOwner, {
            textView.text = it
        })
        return root
    }
}
