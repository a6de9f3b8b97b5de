/*
 * Copies one text source into a row of single-character fields. On each change, field i is
 * rewritten with character i and the fields past the text's end are emptied, so the row always
 * matches the current text.
 */
package bg.go.quatedex

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

// Spreads the typed characters over the single-digit PIN fields, one character per field.
class PinFieldsWatcher(private val editTexts: MutableList<EditText>) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val enteredText = s.toString()
        for (i in enteredText.indices) {
            if (i < editTexts.size) {
                editTexts[i].text.clear()
                editTexts[i].text.insert(0, enteredText[i].toString())
            }
        }
        // Text shorter than the row, including empty text, clears the rest: three characters over
        // six fields empties fields 3 to 5.
        for (i in enteredText.length until editTexts.size) {
            editTexts[i].text.clear()
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
