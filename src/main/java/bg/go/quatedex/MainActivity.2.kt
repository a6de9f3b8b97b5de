/*
 * Builds the main player screen. onCreate resets the EPG timing globals, inflates the layout and a
 * preview popup, then calls initializePlayer. initializePlayer wires the buttons, the channel and
 * EPG lists, the player view and gestures inside the block passed to getChannels, then loads
 * categories and the version and clears the cache. menuButton opens a popup menu whose items each
 * dismiss the popup, usually close the channel and EPG lists, and open one feature.
 * currentChannelPosition and previousChannelPosition are kept in step on every channel pick before
 * prepareDefaultStream runs.
 */
package bg.go.quatedex

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.session.MediaSession
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner

import kotlin.io.deleteRecursively

/**
 * Serves as the selection listener for adapter views, the callback target for EpgFragment and
 * OrderFragment, and a lifecycle observer registered with the process-wide owner in onCreate.
 */
class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener,
    EpgFragment.MyCallback, OrderFragment.FragmentClosedListener, LifecycleObserver {

    private lateinit var catalogButton: Button
    private lateinit var menuButton: Button

    private lateinit var exoPlayerView: LegacyStylePlayerView

    /**
     * Read by initChannelListView to build the adapter, so it must be assigned before that method
     * runs.
     */
    lateinit var channelList: ArrayList<Channel>
    lateinit var channelListView: ListView
    /**
     * Index into channelList of the channel being played; a list click overwrites it after copying
     * the old value to previousChannelPosition.
     */
    var currentChannelPosition = 0

    lateinit var epgListView: ListView
    private lateinit var mediaSession: MediaSession

    private lateinit var relativeLayoutRoot: RelativeLayout

    private lateinit var topBarLayout: RelativeLayout
    private lateinit var channelCurrentTimeView: TextView

    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var goUpInEpgList: Button
    private lateinit var goDownInEpgList: Button
    private var previousChannelPosition = 0
    /**
     * Zero means no category filter, which the menu shows as an unchecked "Категории" item; any
     * other value shows it checked.
     */
    private var filterCategory = 0

    private var isFirstLaunch = false
    /**
     * Compared with "v4.0.0" in openMenu; null or any other value makes the update item appear.
     */
    private var newestVersion: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // All three EPG timing globals are zeroed before the layout loads, so each activity
        // creation starts its measurement from zero.
        AppGlobals.epgLoadEndTime = 0
        AppGlobals.epgLoadStartTime = 0
        AppGlobals.epgLoadTime = 0
        setContentView(R.layout.activity_main)
        mediaSession = MediaSession(this, "YourMediaSessionTag")

        initializePlayer()

        previewView = layoutInflater.inflate(R.layout.preview_layout, null)
        previewImage = previewView.findViewById(R.id.preview_image)
        // The last argument false makes this preview popup non-focusable, so key events keep going
        // to the activity while it is shown.
        previewPopup = PopupWindow(
            previewView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false
        )

        // Register the observer
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)


        // When getIsClockChecked returns false the clock view is removed from layout with GONE
        // rather than just hidden.
        if (getIsClockChecked()) {
            startClock()
        } else {
            findViewById<TextView>(R.id.clockTextView).visibility = View.GONE
        }
    }

    private fun initializePlayer() {
        // Everything that reads channelList or the lateinit views runs inside this block, so code
        // outside it must not touch topBarLayout, exoPlayerView or channelAdapter.
        getChannels {
            initMenuButton()
            initCatalogButton()
            initChannelListView()
            initEpgListView()
            updateNumberPicker("0", View.INVISIBLE)
            topBarLayout = findViewById(R.id.top_bar)

            channelCurrentTimeView = findViewById(R.id.top_datetime)

            relativeLayoutRoot = findViewById(R.id.relativeLayoutRoot)
            exoPlayerView = findViewById(R.id.exoPlayerView)
            // initPlayer runs only after exoPlayerView is looked up, and prepareDefaultStream runs
            // after initPlayer.
            initPlayer()

            prepareDefaultStream()

            isFirstLaunch = false
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            initController()

            setGestureDetector()
            checkNewVersion()
        }
        getCategories()
        getVersion()
        clearCache()
    }

    // Empties the cache folder once after each app version change
    private fun clearCache(){
        val savedPreferences: SharedPreferences = getSharedPreferences("ClearCache", Context.MODE_PRIVATE)
        val lastVersion:Int = savedPreferences.getInt("LAST_VERSION", 0)
        val currentVersion = packageManager.getPackageInfo(packageName, 0).versionCode
        // The default of 0 never equals a real version code, so the cache is wiped on first run,
        // then once per version change. For example, a stored 41 and a current 42 trigger one
        // wipe, after which 42 is saved.
        if (currentVersion != lastVersion) {
            cacheDir.deleteRecursively()
            with (savedPreferences.edit()) {
                putInt("LAST_VERSION", currentVersion)
                apply()
            }
        }
    }



    private fun initMenuButton() {
        menuButton = findViewById(R.id.menuButton)
        buttonFocusSetter(menuButton)
        menuButton.setOnClickListener { openMenu() }

    }

    private fun initCatalogButton() {
        catalogButton = findViewById(R.id.catalogButton)
        buttonFocusSetter(catalogButton)
        catalogButton.setOnClickListener {
            closeChannelList()
            closeEpgList()
            openCatalog() }

    }

    private fun buttonFocusSetter(button: Button) {
        // The grey tint applies until the first focus change replaces it.
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.grey) // Your menuButton color

        val colorDefault = Color.parseColor("#333333") // Default color
        val colorFocused = Color.parseColor("#ffa500") // Focused color
        // The order of colors matches states: a focused button gets #ffa500, and the empty state
        // array matches every other case, giving #333333.
        @Suppress("ConvertToStringTemplate") val colors = intArrayOf(colorFocused, colorDefault)
        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused), // Focused state
            intArrayOf()
        )
        val colorStateList = ColorStateList(states, colors)

        // On focus the state list is applied as a tint; on focus loss a plain background color is
        // set instead.
        button.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                button.backgroundTintList = colorStateList
            } else {
                button.setBackgroundColor(colorDefault)
            }
        }
    }

    private fun openMenu() {
        val popupView = layoutInflater.inflate(R.layout.menu, null)
        // The true argument makes the menu popup focusable, so it receives key presses while open.
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        val menuEPG = popupView.findViewById<TextView>(R.id.textViewEPG)
        val menuCatalog = popupView.findViewById<TextView>(R.id.textViewCatalog)
        val menuCategories = popupView.findViewById<TextView>(R.id.textViewCategories)
        val menuOrder = popupView.findViewById<TextView>(R.id.textViewOrder)
        val menuUpdate = popupView.findViewById<TextView>(R.id.textViewUpdate)
        val menuInfo = popupView.findViewById<TextView>(R.id.textViewInfo)
        val menuSettings = popupView.findViewById<TextView>(R.id.textViewSettings)
        val menuClose = popupView.findViewById<TextView>(R.id.textViewClose)

        menuCategories.text = if (filterCategory != 0) "✔ Категории" else "☐ Категории"

        menuEPG.setOnClickListener { popupWindow.dismiss(); closeChannelList(); closeEpgList(); openEPG() }

        menuCatalog.setOnClickListener { popupWindow.dismiss(); closeChannelList(); closeEpgList(); openCatalog() }

        menuCategories.setOnClickListener { popupWindow.dismiss(); openCategories() }

        menuOrder.setOnClickListener { popupWindow.dismiss(); closeEpgList(); openOrder() }

        menuUpdate.setOnClickListener { popupWindow.dismiss(); openAppInPlayStore() }

        menuInfo.setOnClickListener { popupWindow.dismiss(); openInfo() }

        menuSettings.setOnClickListener { popupWindow.dismiss(); openSettings() }

        // The player position is saved before closeApp runs, so it is stored even though the app
        // is closing.
        menuClose.setOnClickListener {
            popupWindow.dismiss()
            rememberPlayerPosition()
            closeApp()
        }

        // Show the menu
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)

        // This list sets the order passed to focusLogicSetter. The update item is left out when
        // newestVersion equals "v4.0.0". Otherwise it is inserted at index 4, right after
        // menuOrder (index 3) and before menuInfo.
        val menuItems = mutableListOf(menuEPG, menuCatalog, menuCategories, menuOrder, menuInfo, menuSettings, menuClose)
        if(newestVersion == "v4.0.0") {
            menuUpdate.visibility = View.GONE
        } else {
            menuItems.add(4, menuUpdate)
        }

        focusLogicSetter(menuItems)
        // Focus starts on the first entry, the EPG item, once the popup is on screen.
        menuItems[0].requestFocus()
    }

    private fun openAppInPlayStore() {
        val appPackageName = packageName
        // The market: scheme is tried first. If no activity handles it, the same package page is
        // opened by https. A failure of that second start is not caught here.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    ("market://details?id=$appPackageName").toUri()
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    ("https://play.google.com/store/apps/details?id=$appPackageName").toUri()
                )
            )
        }
    }

    private fun openInfo() {
        val popupView = layoutInflater.inflate(R.layout.menu_info, null)
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        val textViewHelp = popupView.findViewById<TextView>(R.id.textViewHelp)
        val textViewVideoHelp = popupView.findViewById<TextView>(R.id.textViewVideoHelp)
        val textViewVersion = popupView.findViewById<TextView>(R.id.textViewVersion)

        // The order here (help, video, version) is the order given to focusLogicSetter.
        focusLogicSetter(mutableListOf(textViewHelp, textViewVideoHelp, textViewVersion))
        textViewHelp.setOnClickListener { popupWindow.dismiss(); closeChannelList(); closeEpgList(); openHelpDialog()}

        textViewVideoHelp.setOnClickListener { popupWindow.dismiss(); closeChannelList(); closeEpgList(); openVideoTutorial() }

        textViewVersion.setOnClickListener { popupWindow.dismiss(); closeChannelList(); closeEpgList(); openVersionDialog() }

        // Show the menu
        textViewHelp.requestFocus()
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
    }

    private fun openHelpDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_help, null)
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setView(dialogView)
        val alertDialog = alertDialogBuilder.create()

        val okButton = dialogView.findViewById<Button>(R.id.okBtn)
        val titleHeader = dialogView.findViewById<TextView>(R.id.title_header)
        val sharedPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE)
        // An empty default leaves the greeting ending in a comma and space when no login name is
        // stored.
        val loginName = sharedPreferences.getString("loginName", "").toString()
        @Suppress("ConvertToStringTemplate")
        titleHeader.text = "Добре дошли в Quatedex GO v4.0.0, " + loginName

        // Show the dialog
        okButton.setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }

    private fun openVersionDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_version, null)
        val alertDialogBuilder = AlertDialog.Builder(this)
        val verOkButton = dialogView.findViewById<Button>(R.id.verOkBtn)
        verOkButton.requestFocus()
        alertDialogBuilder.setView(dialogView)
        val alertDialog = alertDialogBuilder.create()
        verOkButton.setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }

    private fun initChannelListView() {
        channelListView = findViewById(R.id.my_list_view)
        channelAdapter = ChannelAdapter(this, channelList)
        channelListView.adapter = channelAdapter
        // The old position is copied before the new one is written, otherwise
        // previousChannelPosition would equal the new index.
        channelListView.setOnItemClickListener { _, _, position, _ ->
            previousChannelPosition = currentChannelPosition
            currentChannelPosition = position
            prepareDefaultStream()
        }
    }



    private fun initEpgListView() {
        epgListView = findViewById(R.id.epg_list_view)

        goUpInEpgList = findViewById<Button>(R.id.goUpInEpgList)
        goDownInEpgList = findViewById<Button>(R.id.goDownInEpgList)

        epgListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onEpgItemClick(parent, view, position, id)
        }

        // Only screens for which getIsLargeScreen returns false get their EPG list margin
        // rewritten.
        if (!getIsLargeScreen()) {
            // Get the layout parameters of the ListView
            val layoutParams = epgListView.layoutParams as ViewGroup.MarginLayoutParams

            // Check your screen size and set the margin accordingly
                val dpValue = 0
                val scale = resources.displayMetrics.density

                // The dp value is converted to pixels by adding 0.5 before truncating, which
                // rounds to the nearest pixel. With dpValue 0 the result is 0 on any density, for
                // example 0 * 2.0 + 0.5 = 0.5, which truncates to 0.
                val marginStartPx = (dpValue * scale + 0.5f).toInt()
                layoutParams.marginStart = marginStartPx


                // Set the new layoutParams back to the ListView
                epgListView.layoutParams = layoutParams

        }

        goUpInEpgList.setOnClickListener { v  ->
            onGoUpClick(v)
        }

        goDownInEpgList.setOnClickListener { v ->
            onGoDownClick(v)
        }

        // Whatever onEpgKeyPressed returns becomes this listener's result, which tells the list
        // whether the key event was consumed.
        epgListView.setOnKeyListener { view, keyCode, event ->
            onEpgKeyPressed(view, keyCode, event)
        }

    }

}
