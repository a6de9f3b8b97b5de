/*
 * Lets the user reorder the channel list with a D-pad or by tapping, then posts the new order to a
 * server. onCreateView takes the global channel list and sorts it by order. It keeps a backup copy
 * and wires the key, click and save handlers. The fields isOrdering and lastClickedPosition carry
 * the move mode between key and click events, while keyAlreadyExecuted and the handler's runnable
 * form a short lock against key repeats. A successful save writes the list back to AppGlobals and
 * closes the fragment; a declined save or a failure restores the backup order before closing.
 */
package bg.go.quatedex

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.io.IOException
import java.util.Collections
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class OrderFragment : Fragment() {
    /**
     * Called from onDestroyView, so it fires on every view teardown, whether closing followed a
     * save, a decline or an error.
     */
    interface FragmentClosedListener {
        fun onOrderFragmentClose()

    }

    /**
     * Assigned by the host; when null, teardown notifies no one.
     */
    var fragmentClosedListener: FragmentClosedListener? = null
    /**
     * Handed to the adapter and reordered in place by swaps, so the adapter shows the current
     * order after each notifyDataSetChanged.
     */
    lateinit var channelList: ArrayList<Channel>
    private lateinit var channelAdapter: ChannelAdapter
    /**
     * Anchor of the item being moved; -1 means no anchor, and the tap handler then skips the swap.
     */
    private var lastClickedPosition = -1
    /**
     * Every change to this flag is paired with channelAdapter.toggleIsOrdering(), so the two
     * states must flip together or the highlight will drift from the real mode.
     */
    private var isOrdering = false
    /**
     * Snapshot taken right after sorting; the decline and error paths copy it back to undo all
     * swaps.
     */
    lateinit var channelListBackup: ArrayList<Channel>

    private lateinit var saveButton: Button

    /**
     * Bound to the main looper so the reset runnable touches keyAlreadyExecuted on the same thread
     * as the key listener.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val KEY_DEBOUNCE_DELAY_MS = 33L  // short timer for rapid D-pad ordering

    /**
     * True while the lock is active; the key listener then consumes further ACTION_DOWN events
     * without acting on them.
     */
    private var keyAlreadyExecuted = false   // gate for ACTION_DOWN

    // Reset debounce lock
    private val keyDebounceRunnable = Runnable {
        // Reopens the gate once the delay has passed.
        keyAlreadyExecuted = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clean up pending callbacks to prevent leaks or stray execution
        handler.removeCallbacks(keyDebounceRunnable)
        fragmentClosedListener?.onOrderFragmentClose()
    }

    /**
     * Sets a short debounce timer. Prevents rapid repeated ACTION_DOWN
     * from spamming swaps and redraws. Works well with D-pad hold.
     */
    private fun setDebounceTimer() {
        // Removing the pending reset before posting keeps a single timer, so the gate reopens 33
        // ms after the latest handled key, not after the first.
        handler.removeCallbacks(keyDebounceRunnable)
        handler.postDelayed(keyDebounceRunnable, KEY_DEBOUNCE_DELAY_MS)
    }

    /**
     * Cancels any scheduled debounce timer and resets the guard flag.
     * Call this when you open a dialog or exit the fragment to avoid stray behavior.
     */
    private fun cancelAndResetKeyDebounce() {
        // Clears the lock at once, so the first key after a dialog is not swallowed by a timer
        // still pending.
        handler.removeCallbacks(keyDebounceRunnable)
        keyAlreadyExecuted = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_order, container, false)
        val listView: ListView = rootView.findViewById(R.id.channel_list_view)

        // A null global list becomes an empty list, so the rest of the code never deals with null.
        channelList = AppGlobals.channelList ?: ArrayList()
        // Sorted ascending by order before the backup is taken; lists of 0 or 1 items skip
        // sorting.
        if (channelList.size > 1) channelList.sortBy { it.channelOrdNum }

        channelAdapter = ChannelAdapter(requireContext(), channelList)
        // Copied after sorting, so a restore yields the sorted starting order and not the raw
        // global order.
        channelListBackup = ArrayList(channelList)

        listView.adapter = channelAdapter

        // Deferred until the list has laid out its rows, so focus and selection land on a real
        // row.
        listView.post {
            if (channelList.isNotEmpty()) {
                // Leaves touch mode first; otherwise setSelection would not show a selected row.
                listView.requestFocusFromTouch()
                listView.setSelection(0)
                channelAdapter.selectedPosition = 0
                // Ensure reflow so the highlight shows immediately
                channelAdapter.notifyDataSetChanged()
            }
        }

        // When the ListView regains focus, restore the previous selection
        listView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && listView.selectedItemPosition != ListView.INVALID_POSITION) {
                // On regaining focus the adapter highlight follows the list's own selection.
                channelAdapter.selectedPosition = listView.selectedItemPosition
            }else if (!hasFocus){
                // Losing focus, for example to the save button, clears the highlight.
                channelAdapter.selectedPosition = ListView.INVALID_POSITION
            }
            channelAdapter.notifyDataSetChanged()
        }

        /**
         * Clean, minimal DPAD-driven ordering with debounce and correct return flags.
         * - Guards rapid ACTION_DOWN using a Handler-based debounce (33 ms).
         * - Handles selection movement, focus move between list/save, and 'ordering' toggle.
         * - Returns whether ACTION_DOWN was handled; other actions are not consumed.
         */
        listView.setOnKeyListener { _, keyCode, event ->
            when {
                // Only key-down events are acted on; key-up and other actions fall to the final
                // branch and return false.
                event.action == KeyEvent.ACTION_DOWN -> {
                    // Debounce/auto-repeat suppression (except BACK to keep it responsive)
                    if (keyAlreadyExecuted && keyCode != KeyEvent.KEYCODE_BACK) return@setOnKeyListener true

                    val currentSelection = listView.selectedItemPosition
                    var eventHandled = true
                    var needsRefresh = false

                    // With no row selected, only left, right and back do anything; other keys are
                    // consumed so nothing else reacts to them.
                    if (currentSelection == ListView.INVALID_POSITION
                        && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                        && keyCode != KeyEvent.KEYCODE_DPAD_LEFT
                        && keyCode != KeyEvent.KEYCODE_BACK
                    ) {
                        // Nothing selected; still consume repeats to avoid beeps
                        return@setOnKeyListener true
                    }

                    when (keyCode) {
                        KeyEvent.KEYCODE_BACK -> {
                            cancelAndResetKeyDebounce()
                            // "Yes" runs the save button's click handler, so both back paths share
                            // one save path.
                            openAlertDialogBoxWith("Желаете ли да си запазите промените?") {
                                saveButton.performClick()
                            }
                        }

                        // Channel-up is handled exactly like up. Example: selection 3 in move
                        // mode swaps items 3 and 2 and moves the cursor to 2, so the held item
                        // travels with the cursor. At row 0 nothing moves, but the key still
                        // counts as handled.
                        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                            if (currentSelection > 0) {
                                val newSelection = currentSelection - 1
                                if (isOrdering) {
                                    Collections.swap(channelList, currentSelection, newSelection)
                                    lastClickedPosition = newSelection
                                }
                                listView.setSelection(newSelection)
                                channelAdapter.selectedPosition = newSelection
                                needsRefresh = true
                            }
                        }

                        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                            // The upper bound size-1 stops the swap from reaching past the last
                            // row; channel-down is handled exactly like down.
                            if (currentSelection < channelList.size - 1) {
                                val newSelection = currentSelection + 1
                                if (isOrdering) {
                                    Collections.swap(channelList, currentSelection, newSelection)
                                    lastClickedPosition = newSelection
                                }
                                listView.setSelection(newSelection)
                                channelAdapter.selectedPosition = newSelection
                                needsRefresh = true
                            }
                        }

                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Pulls focus back from the save button to the list.
                            listView.requestFocus()
                        }

                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Right is the only key that moves focus from the list to the save
                            // button.
                            saveButton.requestFocus()
                        }

                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER -> {
                            if (currentSelection != ListView.INVALID_POSITION) {
                                // Enter toggles move mode. Turning it on anchors the current row;
                                // turning it off just stops, since the swaps have already placed
                                // the item.
                                isOrdering = !isOrdering
                                channelAdapter.toggleIsOrdering()
                                if (isOrdering) lastClickedPosition = currentSelection
                                channelAdapter.selectedPosition = currentSelection
                                needsRefresh = true
                            }
                        }

                        else -> eventHandled = false
                    }

                    // Every handled key except BACK starts the lock, including up or down at an
                    // edge where nothing moved.
                    if (eventHandled && keyCode != KeyEvent.KEYCODE_BACK) {
                        keyAlreadyExecuted = true
                        setDebounceTimer()
                    }
                    // A single redraw per event, and only when the selection or order changed.
                    if (needsRefresh) channelAdapter.notifyDataSetChanged()
                    // Unhandled keys return false so the framework can process them.
                    return@setOnKeyListener eventHandled
                }

                else -> return@setOnKeyListener false
            }
        }


        // Touch ordering works differently from the D-pad: the first tap starts move mode at that
        // row, and the second tap exchanges the two rows directly and ends the mode. Example: tap
        // 1 then 4 swaps items 1 and 4 while rows 2 and 3 stay in place. Tapping the same row
        // twice ends the mode with no swap.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (isOrdering) {
                if (lastClickedPosition != position && lastClickedPosition != -1) {
                    Collections.swap(channelList, lastClickedPosition, position)
                }
                isOrdering = false
                channelAdapter.toggleIsOrdering()
            } else {
                isOrdering = true
                channelAdapter.toggleIsOrdering()
            }
            // The anchor is updated on every tap, in both modes.
            lastClickedPosition = position
            channelAdapter.selectedPosition = position
            listView.setSelection(position)
            channelAdapter.notifyDataSetChanged()
        }


        //saveButton
        val defaultColor = Color.parseColor("#333333")
        val focusedColor = Color.parseColor("#ffa500")
        // Paired by index with states. The focused state comes first because a ColorStateList uses
        // the first matching entry, and the empty state matches everything else.
        val colorArray = intArrayOf(focusedColor, defaultColor)
        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused), intArrayOf()
        )

        val colorStateList = ColorStateList(states, colorArray)

        saveButton = rootView.findViewById(R.id.saveButton)

        saveButton.backgroundTintList = colorStateList
        saveButton.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.grey)

        // The tint is switched by hand on focus changes: orange while focused, the grey resource
        // otherwise.
        saveButton.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                saveButton.backgroundTintList = ColorStateList.valueOf(focusedColor)
            } else {
                saveButton.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.grey)
            }
        }

        // Save button click handler
        saveButton.setOnClickListener {
            // The loading indicator is hidden in both onResponse and onFailure.
            Utils.showLoading(requireContext())
            // 1. Prepare the JSON body
            val reorderedData = JSONArray()
            // Each channel becomes a one-key object mapping its id string to its new index. For
            // example, ids 7 and 3 in that order give [{"7":0},{"3":1}].
            channelList.forEachIndexed { index, channel ->
                val item = JSONObject()
                item.put(channel.channelId.toString(), index)
                reorderedData.put(item)
            }

            val jsonObject = JSONObject()
            jsonObject.put("ch_order", reorderedData)
            jsonObject.put("user_id", AppGlobals.userID)
            jsonObject.put("dev_id", AppGlobals.devID)

            val requestBody = ApiClient.toJsonBody(jsonObject)

            val url = "https://tv-service.example/api/?action=update_ch_order"

            // The token goes in a custom header named "h".
            val request = Request.Builder().url(url).post(requestBody).addHeader("Content-Type", "application/json").addHeader("h", AppGlobals.token).build()

            // Use the shared OkHttp client
            ApiClient.http.newCall(request).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    Utils.hideLoading()

                    // The body can be read only once, so it is stored first and then parsed.
                    val responseString = response.body?.string()
                    try {
                        if (responseString != null){
                            val jsonResponse = JSONObject(responseString)

                            // A missing "error" field counts as an error; only an explicit false
                            // counts as success.
                            val isActuallyError = jsonResponse.optBoolean("error", true) // Default true

                            if (isActuallyError) { // Ако е истинска грешка
                                // ГРЕШКА
                                Log.e("OrderFragment", "Error from API: ${jsonResponse.optString("message")}")
                                openErrorDialogBox()
                            } else {
                                // УСПЕХ
                                activity?.runOnUiThread {
                                    AppGlobals.channelList = ArrayList(channelList)
                                    closeFragment()
                                }
                            }
                        }else {
                            // A missing body is treated the same as a server error.
                            openErrorDialogBox()
                        }
                    } catch (e: Exception) {
                        // Non-JSON or malformed responses land here and also open the error
                        // dialog.
                        Log.e("OrderFragment", "Error parsing save response", e)
                        openErrorDialogBox()
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    Log.e("OrderFragment", "Save failed", e)
                    Utils.hideLoading()
                    // Network failures hide the loading indicator, then show the same error dialog
                    // that restores the backup.
                    openErrorDialogBox()
                }
            })
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed;
        // passing true keeps it enabled the whole time.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Clears the key lock before the dialog takes focus, matching the BACK branch
                    // of the key listener.
                    cancelAndResetKeyDebounce()
                    openAlertDialogBoxWith("Желаете ли да си запазите промените?"){
                        saveButton.performClick()
                    }
                }
            }
        )
    }

    /**
     * Posted to the UI thread because it is also reached from background callbacks; if the
     * fragment has no activity, nothing is shown.
     */
    private fun openAlertDialogBoxWith(message: String, onConfirm: () -> Unit){
        activity?.runOnUiThread {

            val customLayout = LayoutInflater.from(requireContext()).inflate(R.layout.custom_alert_dialog, null)

            // Use findViewById from the inflated custom layout
            val alertDialogTitle = customLayout.findViewById<android.widget.TextView>(R.id.alertDialogTitle)
            alertDialogTitle.text = message

            val exitAppButton = customLayout.findViewById<android.widget.TextView>(R.id.exitAppButton)
            val positiveButton = customLayout.findViewById<android.widget.TextView>(R.id.positiveButton)
            positiveButton.text = "Да"
            val negativeButton = customLayout.findViewById<android.widget.TextView>(R.id.negativeButton)
            negativeButton.text = "Не"
            // Only the yes/no pair is used here; the third button in the shared layout is hidden.
            exitAppButton.visibility = View.GONE

            // Build the dialog using AlertDialog.Builder
            val builder = AlertDialog.Builder(requireContext())
                .setView(customLayout)

            val alertDialog = builder.create()

            // --- Set Listeners ---
            positiveButton.setOnClickListener {
                // The action runs before the dismiss. For save, this only starts the request, and
                // the result arrives later.
                onConfirm()
                alertDialog.dismiss()
            }

            negativeButton.setOnClickListener {
                // Declining refills the same list object from the backup rather than replacing it,
                // so the adapter's list shows the original order before the fragment closes.
                channelList.clear()
                channelList.addAll(channelListBackup)
                if (channelList.size > 1) channelList.sortBy { channelListBackup.indexOf(it) }
                channelAdapter.notifyDataSetChanged()
                closeFragment()
                alertDialog.dismiss()
            }

            alertDialog.show()
        }
    }

    /**
     * Shown for every save failure; dismissing it always discards the edits and closes the
     * fragment.
     */
    fun openErrorDialogBox(){
        activity?.runOnUiThread {

            val customLayout = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_error, null)

            val builder = AlertDialog.Builder(requireContext()).setView(customLayout)

            val alertDialog = builder.create()

            // --- Set Listeners ---

            customLayout.findViewById<Button>(R.id.okBtn).setOnClickListener {
                // Uses the same restore as the "No" button, so the edited order is never kept
                // after a failed save.
                channelList.clear()
                channelList.addAll(channelListBackup)
                if (channelList.size > 1) channelList.sortBy { channelListBackup.indexOf(it) }
                channelAdapter.notifyDataSetChanged()
                closeFragment()
                alertDialog.dismiss()
            }

            // Non-cancelable, so the OK button is the only way out and the restore always runs.
            alertDialog.setCancelable(false)
            alertDialog.show()
        }
    }

    fun closeFragment(){
        // The global flag is cleared even when the removal below is skipped.
        AppGlobals.isOrderFragmentOpened = false
        // Skips the transaction when the fragment is detached or its state is already saved;
        // otherwise it removes the fragment, which later triggers onDestroyView and the close
        // listener.
        if (isAdded && !parentFragmentManager.isStateSaved) {
            parentFragmentManager.beginTransaction()
                .remove(this)
                .commitAllowingStateLoss()
        }
    }
}
