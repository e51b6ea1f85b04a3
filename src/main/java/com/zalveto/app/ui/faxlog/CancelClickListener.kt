/*
 * Dialog button listener that does nothing, so tapping the button only closes the dialog.
 */
package com.zalveto.app.ui.faxlog

import android.content.DialogInterface

internal object CancelClickListener: DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
// do nothing
    }
}
