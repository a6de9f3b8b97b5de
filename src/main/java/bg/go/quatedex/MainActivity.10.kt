/*
 * Builds the main screen's settings popup, the dialog for skip amounts, and the channel reordering
 * screen. Each settings row is a TextView whose text starts with a ✔ or ☐ mark. Tapping a row
 * flips a value in prefs, redraws the row and, for some rows, applies the change at once. The
 * skip-amount dialog saves its picker positions and the derived millisecond amounts to the
 * "controllerPrefs" store. It also copies the amounts into this activity's fields so they take
 * effect immediately.
 */
package bg.go.quatedex

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.NumberPicker
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver

/**
 * The activity is registered as the EPG callback, as the order fragment's close listener and as an
 * item-selection listener. The methods below open popups, dialogs and fragments from it.
 */
class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, EpgFragment.MyCallback, OrderFragment.FragmentClosedListener, LifecycleObserver {

    // __________________
    // -----< VIEWS >-----
    // ----------------------------------------------------------------------------------------------------------------
    private lateinit var clockView : TextView
    /**
     * openOrderingFragment reads this flag and closes the channel list first when it is set.
     */
    private var isChannelListOpen    = false
    /**
     * Set to true whenever the ordering screen is opened.
     */
    private var isAlpha              = false
    // ----------------------------------------------------------------------------------------------------------------




    // ____________________
    // -----< FIELDS >-----
    // ----------------------------------------------------------------------------------------------------------------
    private var CONTROLLER_MOVE_AMOUNT = 5 * 60 * 1000L // in ms
    /**
     * Slider step in milliseconds. The 30 s default matches the dialog's defaults: 0 minutes and
     * seconds index 6, which gives 6 × 5 s.
     */
    private var SLIDER_MOVE_AMOUNT = 30 * 1000L// in ms
    // ----------------------------------------------------------------------------------------------------------------


    private var isShowUnlocked          = false

    /**
     * Nullable, so the safe call in openOrderingFragment does nothing while no adapter is
     * attached.
     */
    private var channelAdapter          : ChannelAdapter? = null

    // -----< SETTINGS >-----
    private fun openSettings() {
        // Plain TextViews act as checkboxes here: the state lives only in this text prefix,
        // rebuilt from the pref value on every toggle.
        fun checkLabel(label: String, checked: Boolean): String {
            with(StringBuilder()) {
                if(checked) append("✔ ") else append("☐ ")
                append(label)
                return toString()
            }
        }

        // Inflate the menu layout
        val inflater = layoutInflater
        // Inflated with no parent, so the PopupWindow's WRAP_CONTENT arguments decide the size.
        val popupView = inflater.inflate(R.layout.menu_settings, null)

        // Create the PopupWindow
        val popupWindow = PopupWindow(popupView, WRAP_CONTENT, WRAP_CONTENT, true)

        // Set up checkboxes
        val checkBoxSync: TextView = popupView.findViewById(R.id.checkBoxSync)
        val textViewChangePIN: TextView = popupView.findViewById(R.id.textViewChangePIN)
        val checkBoxUsePin: TextView = popupView.findViewById(R.id.checkBoxUsePin)
        val checkBoxEpgList: TextView = popupView.findViewById(R.id.checkBoxEpgList)
        val checkBoxSaveProgress: TextView = popupView.findViewById(R.id.checkBoxSaveProgress)
        val checkBoxCompactEPG: TextView = popupView.findViewById(R.id.checkBoxCompactEPG)
        val checkBoxLiteEPG: TextView = popupView.findViewById(R.id.checkBoxLiteEPG)
        val checkBoxAutoStart: TextView = popupView.findViewById(R.id.checkBoxAutoStart)
        val checkBoxClock: TextView = popupView.findViewById(R.id.checkBoxClock)
        val textViewMoveAmount: TextView = popupView.findViewById(R.id.textViewMoveAmount)
        val textViewLogout: TextView = popupView.findViewById(R.id.textViewLogout)
        // TextViews are put in a List for the focus navigation
        val settingsTextViews: MutableList<TextView> = mutableListOf(checkBoxSync, textViewChangePIN, checkBoxUsePin, checkBoxEpgList, checkBoxSaveProgress, checkBoxCompactEPG, checkBoxLiteEPG, checkBoxClock,  textViewMoveAmount, textViewLogout)


        // (*) show the auto-start checkbox ONLY on large screens
        if(isLargeScreen) { // enable autostart group in settings

            // The list holds ten rows, and textViewMoveAmount sits at index 8. Inserting here puts
            // autostart right after the clock row, and the rows after it shift down by one.
            settingsTextViews.add(8, checkBoxAutoStart) // add autostart to settings textViews

            checkBoxAutoStart.text = checkLabel("Автоматично стартиране", prefs.autostart) // reset checkbox

            // assign on click listener
            checkBoxAutoStart.setOnClickListener {
                // The pref is flipped before the label is redrawn, so the label always shows the
                // stored value.
                prefs.autostart = !prefs.autostart

                checkBoxAutoStart.text = checkLabel("Автоматично стартиране", prefs.autostart)

                if (prefs.autostart) {
                    try {
                        // On Android Q and later, if the overlay permission is missing, the system
                        // screen for this package opens. The autostart pref stays on whether or
                        // not the user grants it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (!Settings.canDrawOverlays(this)) {
                                val overlays = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:bg.go.quatedex"))
                                startActivity(overlays)
                            }
                        }
                    } catch (e: Exception) {
                        // A failure is only logged, so attachAutoStartService below still runs.
                        Log.e("how_long", "[startSystemAlertWindowPermission] error:", e)
                    }
                }

                // This runs for both states, so the service is attached or detached to match the
                // new value.
                attachAutoStartService(prefs.autostart)
            }

        } else { checkBoxAutoStart.visibility = View.GONE } // HIDE autostart group in settings




        // Set initial check state
        checkBoxCompactEPG.text = checkLabel(label = "Компактно ЕПГ",  checked = prefs.compactEpg)
        // init compact EPG listener
        checkBoxCompactEPG.setOnClickListener {
            // Any manual toggle clears this flag, whichever way compactEpg goes.
            prefs.compactEpgIsDefault = false
            prefs.compactEpg = !prefs.compactEpg
            checkBoxCompactEPG.text = checkLabel(label = "Компактно ЕПГ", checked = prefs.compactEpg)


            // The safe cast yields null if no fragment has tag "First" or it is not an
            // EpgFragment; then only the pref changes.
            val currentFragment = supportFragmentManager.findFragmentByTag("First") as? EpgFragment
            currentFragment?.updateLayout(prefs.compactEpg)
        }





        checkBoxLiteEPG.text = checkLabel(label = "Олекотено ЕПГ",  checked = prefs.liteEpg)
        checkBoxLiteEPG.setOnClickListener {

            // Only the pref and label change; nothing is refreshed live.
            prefs.liteEpg = !prefs.liteEpg
            checkBoxLiteEPG.text = checkLabel(label = "Олекотено ЕПГ", checked = prefs.liteEpg)

        }


        checkBoxUsePin.text = checkLabel(label = "Използване на ПИН", checked = prefs.usePin)
        checkBoxUsePin.setOnClickListener {
            // turning PIN off requires the current PIN
            if (prefs.usePin) {
                // Runs the PIN check. The callback turns the PIN off only when isShowUnlocked is
                // true. It then resets the flag to false so the same unlock cannot be reused.
                showPin(false, false) {
                    if(isShowUnlocked) { // only if input is right
                        prefs.usePin = false
                        checkBoxUsePin.text = checkLabel(label = "Използване на ПИН", checked = false)
                        isShowUnlocked = false
                    }
                }
            } else {
                // Turning the PIN on needs no confirmation.
                prefs.usePin = true
                checkBoxUsePin.text = checkLabel(label = "Използване на ПИН", checked = true)
            }
        }


        // init EPG list listener
        checkBoxEpgList.text = checkLabel("Използване на ЕПГ лист", prefs.epgList)
        checkBoxEpgList.setOnClickListener {
            prefs.epgList = !prefs.epgList
            checkBoxEpgList.text = checkLabel("Използване на ЕПГ лист", prefs.epgList)
        }

        checkBoxClock.text = checkLabel("Показване на часовник", prefs.clock)
        checkBoxClock.setOnClickListener {
            prefs.clock = !prefs.clock
            checkBoxClock.text = checkLabel("Показване на часовник", prefs.clock)
            // When the clock is turned off, clockView is hidden. It is lateinit, so it must
            // already be assigned, or Kotlin throws UninitializedPropertyAccessException.
            if (prefs.clock) {
                startClock()
            } else {
                stopClock()
                clockView.visibility = View.GONE
            }
        }


        // init save progress listener
        checkBoxSaveProgress.text = checkLabel(label = "Помнене при рестарт", checked = prefs.saveProgress)
        // The save-progress and sync rows below are plain toggles with no live side effect.
        checkBoxSaveProgress.setOnClickListener {
            prefs.saveProgress = !prefs.saveProgress
            checkBoxSaveProgress.text = checkLabel(label = "Помнене при рестарт", checked = prefs.saveProgress)
        }

        // init sync listener
        checkBoxSync.text = checkLabel(label = "Синхронизирани записи", checked = prefs.syncRecordings)
        checkBoxSync.setOnClickListener {
            prefs.syncRecordings = !prefs.syncRecordings
            checkBoxSync.text = checkLabel(label = "Синхронизирани записи", checked = prefs.syncRecordings)
        }

        textViewChangePIN.setOnClickListener {
            // The popup closes before the PIN dialog opens, so the two never share the screen.
            popupWindow.dismiss()

            // Only an exact stored value of "000000" takes the new-PIN path.
            if (getPin() == "000000") {
                // default PIN: set a new one without confirming the old one
                showPin(isNew = true, isChangeRequested = true) {

                }
            } else {
                // confirm the current PIN first
                showPin(isNew = false, isChangeRequested = true) {

                }
            }
        }

        // controller move amount listener
        textViewMoveAmount.setOnClickListener {
            popupWindow.dismiss()
            // The popup closes first, and the skip-amount dialog replaces it.
            showControllerSettings()
        }

        // logout listener
        textViewLogout.setOnClickListener {
            popupWindow.dismiss()
            logout(true)
            // Logs out, then ends this activity.
            finish()
        }

        // set focus logic for all views in the list
        focusLogicSetter(settingsTextViews)

        // The list is never empty, so first() cannot throw; focus starts on the sync row.
        settingsTextViews.first().requestFocus()

        // Show the popup window
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
    }

    /**
     * Reads the "pin" key from the "pinPrefs" store and returns "" when the key is absent.
     */
    fun getPin(): String {
        return getSharedPreferences("pinPrefs", Context.MODE_PRIVATE)
                .getString("pin", "").toString()
    }

    /**
     * The up and down targets are set each time a row gains focus, so they always follow the
     * current list order. Example with 11 rows: down from index 10 goes to index 0, and up from
     * index 0 goes to index 10. This relies on every row having a distinct view id.
     */
    private fun focusLogicSetter(textViews: List<TextView>) {
        // highlight the focused item and wrap focus navigation around the list
        val color = ContextCompat.getColor(this, R.color.coolOrange)
        textViews.forEachIndexed { index, view ->
            view.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    view.setBackgroundColor(color)

                    if(index == textViews.size - 1) { view.nextFocusDownId = textViews[0].id } else { view.nextFocusDownId = textViews[index + 1].id }
                    if(index == 0) { view.nextFocusUpId = textViews[textViews.size - 1].id } else { view.nextFocusUpId = textViews[index - 1].id }
                }
                else view.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }


    // controller and slider move amount dialog
    private fun showControllerSettings() {
        val dialogBuilder = AlertDialog.Builder(this@MainActivity)

        // Layout for the dialog
        val inflater = LayoutInflater.from(this@MainActivity)
        // The dialog view holds four pickers: minutes and 5-second steps, for both the controller
        // and the slider.
        val customLayout = inflater.inflate(R.layout.custom_controller_settings_dialog, null)

        // Pickers from the custom layout
        val controllerMinutesPicker = customLayout.findViewById<NumberPicker>(R.id.controllerMinutesPicker)
        val sliderMinutesPicker = customLayout.findViewById<NumberPicker>(R.id.sliderMinutesPicker)
        val controllerSecondsPicker = customLayout.findViewById<NumberPicker>(R.id.controllerSecondsPicker)
        val sliderSecondsPicker = customLayout.findViewById<NumberPicker>(R.id.sliderSecondsPicker)

        // controller minutes
        controllerMinutesPicker.apply {
            minValue = 0
            // The controller skip can reach 59 min 55 s.
            maxValue = 59 // Set max value for minutes
            wrapSelectorWheel = true // Wrap around the values
        }

        // slider minutes
        sliderMinutesPicker.apply {
            minValue = 0
            // The slider skip can reach 9 min 55 s.
            maxValue =   9// Set max value for minutes
            wrapSelectorWheel = true // Wrap around the values
        }




        // Restores the saved picker positions. The defaults (5 min and 0 min) match the initial
        // values of the amount fields.
        controllerMinutesPicker.value = getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE).getInt("controllerMoveAmountMinutes",5)
        sliderMinutesPicker.value     = getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE).getInt("sliderMoveAmountMinutes", 0)


        val displayedValuesPer5 = Array(12) { i -> "%02d".format(i * 5) }         // [00,05,10,15,20,25,30,35,40,45,50,55]
        // The seconds pickers show labels, so their values are indices 0–11, not seconds.
        controllerSecondsPicker.displayedValues = displayedValuesPer5
        sliderSecondsPicker.displayedValues     = displayedValuesPer5


        controllerSecondsPicker.apply {
            minValue = 0
            // This gives a maxValue of 11, so every picker value indexes a label.
            maxValue = controllerSecondsPicker.displayedValues.size - 1
            wrapSelectorWheel = true
        }
        sliderSecondsPicker.apply {
            minValue = 0
            maxValue = sliderSecondsPicker.displayedValues.size - 1
            wrapSelectorWheel = true
        }


        // Set the formatter to display zero-padded values
        val formatterPer5 = NumberPicker.Formatter { value ->
            displayedValuesPer5[value]
        }
        controllerSecondsPicker.setFormatter(formatterPer5)
        sliderSecondsPicker.setFormatter(formatterPer5)



        // These are stored as indices. The slider default of 6 shows "30".
        controllerSecondsPicker.value = getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE).getInt("controllerMoveAmountSeconds",0)
        sliderSecondsPicker.value     = getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE).getInt("sliderMoveAmountSeconds",6)




        // The custom layout has its own save button, so the builder gets no positive or negative
        // buttons.
        dialogBuilder.setView(customLayout)
        val controllerSettingsDialog = dialogBuilder.create()





        // Save Button Action
        customLayout.findViewById<Button>(R.id.saveButton).setOnClickListener {
            // Example: 5 minutes gives 5 × 60 × 1000 = 300000 ms. The largest sum, 3595000 ms,
            // fits easily in an Int.
            val controllerSelectedMinutes = controllerMinutesPicker.value * 60 * 1000
            // The index is scaled back to seconds. Example: index 6 gives 6 × 5 × 1000 = 30000 ms.
            val controllerSelectedSeconds = controllerSecondsPicker.value * 5 * 1000

            val controllerSelectedTime = controllerSelectedMinutes + controllerSelectedSeconds



            val sliderSelectedMinutes = sliderMinutesPicker.value * 60 * 1000
            val sliderSelectedSeconds = sliderSecondsPicker.value * 5 * 1000

            val sliderSelectedTime = sliderSelectedMinutes + sliderSelectedSeconds



            // The millisecond totals and the raw picker positions are saved together. The
            // positions let the dialog reopen where it was left. apply() writes in the background.
            getSharedPreferences("controllerPrefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("controllerMoveAmount", controllerSelectedTime.toLong())
                .putLong("sliderMoveAmount", sliderSelectedTime.toLong())
                .putInt("controllerMoveAmountMinutes", controllerMinutesPicker.value)
                .putInt("controllerMoveAmountSeconds", controllerSecondsPicker.value)
                .putInt("sliderMoveAmountMinutes",     sliderMinutesPicker.value)
                .putInt("sliderMoveAmountSeconds",     sliderSecondsPicker.value)
                .apply()



            // The in-memory fields are updated too, so the new amounts are used without rereading
            // prefs.
            CONTROLLER_MOVE_AMOUNT = controllerSelectedTime.toLong()
            SLIDER_MOVE_AMOUNT     = sliderSelectedTime.toLong()

            controllerSettingsDialog.dismiss()
        }

        // Dialog at the top
        val layoutParams = WindowManager.LayoutParams()
        // Starts from the dialog window's current attributes and changes only the gravity.
        layoutParams.copyFrom(controllerSettingsDialog.window?.attributes)
        layoutParams.gravity = Gravity.TOP
        // Attributes are set before show(), so the dialog first appears at the top.
        controllerSettingsDialog.window?.attributes = layoutParams


        controllerSettingsDialog.show()
    }

    // ----------------------------------------------------------------------------------------------------------------

    private fun openOrderingFragment() {
        if (isChannelListOpen) {
            // The channel list is closed so it does not stay open behind the ordering screen.
            closeChannelList()
        }

        // Passes false to the adapter's order toggle before reordering starts.
        channelAdapter?.toggleOrder(false)
        isAlpha = true

        val orderFragment = OrderFragment()
        // Registers this activity as the listener that OrderFragment calls when it is closed.
        orderFragment.setFragmentClosedListener(this)
        AppGlobals.orderFragmentOpened = true
        toastWith(message = "пренареждане на канали")

        // The fragment is built only inside the callback, after getChannels has filled
        // channelList.
        getChannels {
            val dataTOD = FillDataTOD(channelList)
            // If no data results, no fragment is added.
            if (dataTOD.isNotEmpty()) {
                addFragmentToStack(R.id.fragment_container, orderFragment, OrderFragment::class.java.simpleName)
                val bundle = Bundle()
                // The bundle carries the data and the large-screen flag, so the fragment can read
                // them from its arguments.
                bundle.putSerializable("dataTOD", dataTOD)
                bundle.putBoolean("isLarge", isLargeScreen)
                orderFragment.arguments = bundle
            }
        }
    }
}
