/*
 * Checks the PIN joined from the digit fields on every text change, in one of three modes chosen
 * by isNew and isChangeRequested: saving a new PIN, confirming the current PIN before a change, or
 * unlocking. Accepted input runs onPinSuccess and dismisses pinDialog. Any other input shows an
 * error toast and empties the fields through activity.clearPinFields.
 */
package bg.go.quatedex

import android.content.Context
import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

class PinCheckWatcher(
    private val editTexts: List<EditText>,
    private val isNew: Boolean,
    private val activity: MainActivity,
    private val pinEditText: EditText,
    private val onPinSuccess: () -> Unit,
    private val pinDialog: AlertDialog,
    private val isChangeRequested: Boolean
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val enteredPIN = editTexts.joinToString("") { it.text.toString() }
        if (isNew) {
            // A new PIN is refused when it equals the current one, is empty or is "000000". An
            // accepted PIN is stored under the key pin in the private pinPrefs preferences.
            if (enteredPIN != activity.getPin() && enteredPIN != "" && enteredPIN != "000000") {
                val prefs: SharedPreferences = activity.getSharedPreferences("pinPrefs", Context.MODE_PRIVATE)
                prefs.edit().putString("pin", enteredPIN).apply()
                activity.toastWith("Успешно променен ПИН")
                onPinSuccess()
                pinDialog.dismiss()
            } else {
                activity.toastWith("Невалиден ПИН")
                activity.clearPinFields(editTexts, pinEditText)
            }
        } else {
            if (isChangeRequested) {
                if (enteredPIN == activity.getPin()) {
                    // In change mode the dialog is dismissed before onPinSuccess runs, and
                    // showPin(true, true) is called last with an empty callback.
                    pinDialog.dismiss()
                    onPinSuccess()
                    activity.showPin(true, true) {}
                } else {
                    activity.toastWith("Невалиден ПИН")
                    activity.clearPinFields(editTexts, pinEditText)
                }
            } else {
                if (enteredPIN == activity.getPin()) {
                    // Only the unlock path sets isShowUnlocked, and here onPinSuccess runs before
                    // the dialog closes.
                    activity.isShowUnlocked = true
                    onPinSuccess()
                    pinDialog.dismiss()
                } else {
                    activity.toastWith("Невалиден ПИН")
                    activity.clearPinFields(editTexts, pinEditText)
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
