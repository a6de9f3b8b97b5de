/*
 * Adapts confirmPickerSelection to View.OnClickListener, so a dialog's button can be wired without
 * a lambda. Each click passes the four stored NumberPickers, the activity, the dialog and the
 * clicked view, in that order.
 */
package bg.go.quatedex

import android.view.View
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog

class PickerConfirmListener(
    private val firstPicker: NumberPicker,
    private val secondPicker: NumberPicker,
    private val thirdPicker: NumberPicker,
    private val fourthPicker: NumberPicker,
    private val activity: MainActivity,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        confirmPickerSelection(firstPicker, secondPicker, thirdPicker, fourthPicker, activity, dialog, view)
    }
}
