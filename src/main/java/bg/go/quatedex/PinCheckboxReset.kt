/*
 * When isShowUnlocked is set, this callback turns PIN use off: it stores pinChecked as false,
 * shows the unchecked label and clears the flag.
 */
package bg.go.quatedex

import android.content.SharedPreferences
import android.widget.TextView

class PinCheckboxReset(
    private val activity: MainActivity,
    private val editor: SharedPreferences.Editor,
    private val checkBoxUsePin: TextView
) : () -> Unit {
    override fun invoke() {
        if (activity.isShowUnlocked) {
            editor.putBoolean("pinChecked", false)
            checkBoxUsePin.text = "☐ Използване на ПИН"
            activity.isShowUnlocked = false
            // The preference write is saved asynchronously by apply.
            editor.apply()
        }
    }
}
