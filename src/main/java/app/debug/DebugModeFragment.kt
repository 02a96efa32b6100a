/*
 * Builds a debug screen that turns debug mode on and off, lets the user pick the forecast and two
 * map endpoints, tunes how many interesting storms are shown and how often they update, and lists
 * saved, searched and storm locations. onCreateView binds the views and the switch.
 * refreshEndpointRows and refreshStormRows then enable or grey out the editable rows from the
 * shared DebugSettings, and they run again whenever the switch changes. An endpoint change goes
 * from showEndpointDialog to setEndpoint, which clears the caches tied to that endpoint on
 * background coroutines. Storm locations arrive as sticky EventBus events, which are received only
 * between onResume and onPause.
 */
package app.debug

import app.cache.AppPrefs
import app.cache.DebugSettings
import app.cache.LocationHelper
import app.data.LayerArrayHolder
import app.data.Sentinel
import app.data.forecast.GeoPlace
import app.map.WeatherLayer
import app.ui.timeline.AlertBuilder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import app.util.AppResources

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.bravidex.darksky.DarkSkyApp
import net.bravidex.darksky.R

import org.apache.commons.io.FileUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.io.File
import java.util.Locale

/**
 * All the row and text fields are lateinit and are bound in onCreateView, so the refresh methods,
 * setEndpoint and the picker callbacks may only run after the view has been created.
 */
class DebugModeFragment : ViewCacheFragment() {
    private lateinit var forecastRow: ViewGroup
    private lateinit var mapRow: ViewGroup
    private lateinit var mapMultiRow: ViewGroup
    private lateinit var forecastText: TextView
    private lateinit var mapText: TextView
    private lateinit var mapMultiText: TextView
    private lateinit var stormCountRow: ViewGroup
    private lateinit var updateIntervalRow: ViewGroup
    private lateinit var stormCountText: TextView
    private lateinit var updateIntervalText: TextView
    /**
     * Shared settings object taken from the app. Every change made on this screen is written to
     * it, so other readers see the new endpoints and storm limits.
     */
    private lateinit var settings: DebugSettings

    /**
     * Selects which URL field setEndpoint and showEndpointDialog work on, and which cache
     * directories a change clears.
     */
    enum class EndpointType {
        FORECAST, MAP, MAP_MULTI
    }

    /**
     * Selects which setting, range and preference key showStormSettingPicker uses.
     */
    enum class StormSetting {
        COUNT, UPDATE_INTERVAL
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Settings must be fetched before the switch is set up and before either refresh runs,
        // because both read it.
        settings = DarkSkyApp.getDebugSettings()
        val view: View = inflater.inflate(R.layout.fragment_debug_mode, container, false)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity?.onBackPressed() }
        val switch: androidx.appcompat.widget.SwitchCompat = view.findViewById(R.id.debug_switch)
        switch.isChecked = settings.debugMode
        switch.setOnCheckedChangeListener(OnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            settings.debugMode = isChecked
            // Debug mode is persisted as a fixed non-zero marker value
            settings.prefs?.edit()?.putInt("DebugMode", if (settings.debugMode) 724607666 else 0)?.apply()
            // Turning debug mode off resets all three endpoints to the same values the dialog
            // offers as its default radio choice, so no custom or staging URL stays active once
            // the rows are locked.
            if (!isChecked) {
                settings.forecastUrl = "https://api.bravidex.net"
                settings.mapUrl = "https://maps-android.bravidex.net"
                settings.mapMultiUrl = "https://maps-android-multi.bravidex.net"
            }
            // Both refreshes must run after the URLs are reset. With debug off,
            // refreshEndpointRows also schedules deletion of both map cache groups.
            refreshEndpointRows()
            refreshStormRows()
            // The event is posted sticky, so a subscriber that registers later still receives the
            // most recent one.
            EventBus.getDefault().postSticky(Sentinel())
        })

        forecastRow = view.findViewById<ViewGroup>(R.id.debug_forecast_endpoint)
        mapRow = view.findViewById<ViewGroup>(R.id.debug_map_endpoint)
        mapMultiRow = view.findViewById<ViewGroup>(R.id.debug_map_multi_endpoint)
        forecastText = view.findViewById<TextView>(R.id.debug_forecast_endpoint_text)
        mapText = view.findViewById(R.id.debug_map_endpoint_text)
        mapMultiText = view.findViewById<TextView>(R.id.debug_map_multi_endpoint_text)

        stormCountRow = view.findViewById<ViewGroup>(R.id.debug_interesting_storm_count)
        stormCountText = view.findViewById<TextView>(R.id.debug_interesting_storm_count_text)
        updateIntervalRow = view.findViewById<ViewGroup>(R.id.debug_interesting_storm_update_interval)
        updateIntervalText = view.findViewById(R.id.debug_interesting_storm_update_interval_text)
        // The refreshes run only after all ten row and text fields are bound; calling them any
        // earlier would touch uninitialised lateinit fields.
        refreshEndpointRows()
        refreshStormRows()
        // Saved tab locations and searched locations are read once here. Neither list is refreshed
        // while the screen stays open.
        showLocations(AppPrefs.getSavedLocationsTabs(), view.findViewById<ViewGroup>(R.id.debug_saved_locations))
        showLocations(AppPrefs.getSavedLocations(), view.findViewById<ViewGroup>(R.id.debug_search_locations))
        // Storm locations start as an empty list, which shows the "No locations" placeholder until
        // a LayerArrayHolder event replaces it.
        showLocations(ArrayList<GeoPlace>(), view.findViewById<ViewGroup>(R.id.debug_interesting_storm_locations))
        return view
    }

    /**
     * Because the subscription is sticky, the last posted LayerArrayHolder is delivered on the
     * main thread as soon as onResume registers. The list therefore fills on every resume, not
     * only when a new event is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onInterestingStormUpdated(arrayHolder: LayerArrayHolder) {
        // The fragment view may already be gone, in which case the event is ignored.
        val parent = view as? ViewGroup
        if (parent != null) {
            val holder = parent.findViewById<ViewGroup>(R.id.debug_interesting_storm_locations)
            // Old rows are removed first, because showLocations only appends rows.
            holder.removeAllViews()
            val maxStorms = DarkSkyApp.getDebugSettings().stormCount
            // The list is capped at the debug storm count. For example, 12 layers with stormCount
            // 5 show the first 5, and 3 layers with stormCount 5 show all 3.
            val count = Math.min(arrayHolder.layers.size, maxStorms)
            val locations = arrayHolder.layers?.slice(0 until count) ?: ArrayList<GeoPlace>()
            showLocations(locations, holder)
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering in onPause pairs with registering in onResume, so events reach this
        // fragment only while it is resumed and its view exists.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    private fun refreshEndpointRows() {
        forecastText.text = settings.forecastUrl
        mapText.text = settings.mapUrl
        mapMultiText.text = settings.mapMultiUrl
        // In debug mode each row gets a ripple background, full opacity and a click handler that
        // opens the matching endpoint dialog.
        if (settings.debugMode) {
            val context: Context = this.context!!
            forecastRow.background = AppResources.getThemedDrawable(context, android.R.attr.selectableItemBackground)
            forecastRow.alpha = 1f
            forecastRow.setOnClickListener { showEndpointDialog(EndpointType.FORECAST) }
            mapRow.background = AppResources.getThemedDrawable(context, android.R.attr.selectableItemBackground)
            mapRow.alpha = 1f
            mapRow.setOnClickListener { showEndpointDialog(EndpointType.MAP) }
            mapMultiRow.background = AppResources.getThemedDrawable(context, android.R.attr.selectableItemBackground)
            mapMultiRow.alpha = 1f
            mapMultiRow.setOnClickListener { showEndpointDialog(EndpointType.MAP_MULTI) }
        } else {
            // With debug off the rows are dimmed to 0.38 alpha and their click handlers are
            // removed, so the URLs can be read but not changed.
            forecastRow.background = null
            forecastRow.alpha = 0.38f
            forecastRow.setOnClickListener(null)

            mapRow.background = null
            mapRow.alpha = 0.38f
            mapRow.setOnClickListener(null)

            mapMultiRow.background = null
            mapMultiRow.alpha = 0.38f
            mapMultiRow.setOnClickListener(null)
            // Every refresh while debug is off, including the first one in onCreateView, queues
            // deletion of both the radar and the all-layer map caches.
            activity?.cacheDir?.let { clearMapCaches(it, true, true) }
        }
    }

    private fun refreshStormRows() {
        // Both texts are shown whatever the mode; only the rows' ability to be clicked depends on
        // debugMode.
        stormCountText.text = "${settings.stormCount}"

        updateIntervalText.text = "${settings.stormUpdateMinutes} minutes"
        if (settings.debugMode) {
            val context: Context = this.context!!
            stormCountRow.background = AppResources.getThemedDrawable(context, android.R.attr.selectableItemBackground)
            stormCountRow.alpha = 1f
            stormCountRow.setOnClickListener { showStormSettingPicker(StormSetting.COUNT) }

            updateIntervalRow.background = AppResources.getThemedDrawable(context, android.R.attr.selectableItemBackground)
            updateIntervalRow.alpha = 1f
            updateIntervalRow.setOnClickListener { showStormSettingPicker(StormSetting.UPDATE_INTERVAL) }
        } else {
            // Dimmed and without listeners in the same way as the endpoint rows, so the picker
            // cannot be opened while debug mode is off.
            stormCountRow.background = null
            stormCountRow.alpha = 0.38f
            stormCountRow.setOnClickListener(null)

            updateIntervalRow.background = null
            updateIntervalRow.alpha = 0.38f
            updateIntervalRow.setOnClickListener(null)
        }
    }

    private fun showStormSettingPicker(type: StormSetting) {
        val picker = NumberPicker(context)
        // The storm count ranges from 1 to 30 and the update interval from 0 to 15 minutes. The
        // bounds are set before the value so that the current setting falls inside them.
        picker.minValue = if (type == StormSetting.COUNT) 1 else 0
        picker.maxValue = if (type == StormSetting.COUNT) 30 else 15
        picker.value = if (type == StormSetting.COUNT) settings.stormCount else settings.stormUpdateMinutes
        picker.setFormatter(IntegerFormatter)
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // opening the keyboard, so values can only be scrolled.
        picker.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        val layout = LinearLayout(context)
        layout.setGravity(Gravity.CENTER)
        layout.orientation = LinearLayout.HORIZONTAL
        // The picker is given a fixed width of 50 converted by AppResources.dpToPx, and is centred in a horizontal
        // layout.
        val pixels = AppResources.dpToPx(context!!, 50)
        layout.addView(picker, LinearLayout.LayoutParams(pixels, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        val builder = AlertBuilder(context!!)
        builder.setView(layout)
        // Only OK saves the value. It updates the setting, writes it under that type's own
        // preference key and updates the row text directly, without rerunning refreshStormRows or
        // posting an event.
        builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
            var value: Int
            if (type == StormSetting.COUNT) {
                value = picker.value
                settings.stormCount = value
                settings.prefs?.edit()?.putInt("DebugModeStormCount", value)?.apply()
                stormCountText.text = picker.value.toString()
            } else {
                value = picker.value
                settings.stormUpdateMinutes = value
                settings.prefs?.edit()?.putInt("DebugModeStormUpdate", value)?.apply()
                updateIntervalText.text = picker.value.toString() + " minutes"
            }
        })
        // Cancel has no listener, so dismissing the dialog leaves the setting and the preferences
        // unchanged.
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    private fun showEndpointDialog(type: EndpointType) {
        val context = this.context!!
        // The dialog is created before its view is set so that the save and radio listeners can
        // hold a reference to it.
        val builder = AlertDialog.Builder(context)
        val dialog = builder.create()
        val dialogView = layoutInflater.inflate(R.layout.dialog_debug_endpoint, null)
        val editText = dialogView.findViewById<EditText>(R.id.endpoint_edit_text)
        val btnSave = dialogView.findViewById<Button>(R.id.endpoint_save_button)
        btnSave.setOnClickListener(DialogConfirmListener(this, type, editText, dialog))
        val label = dialogView.findViewById<TextView>(R.id.endpoint_label)
        val customLabel = dialogView.findViewById<TextView>(R.id.custom_endpoint_note)
        val defaultUrl = dialogView.findViewById<RadioButton>(R.id.radio_button_default)
        // The radio listeners get index 0 for the default choice and 1 for the staging choice,
        // together with the endpoint type and the dialog.
        defaultUrl.setOnClickListener(EndpointRadioListener(0, this, type, dialog))
        val defaultUrlStaging = dialogView.findViewById<RadioButton>(R.id.radio_button_staging)
        defaultUrlStaging.setOnClickListener(EndpointRadioListener(1, this, type, dialog))
        val customUrl = dialogView.findViewById<RadioButton>(R.id.radio_button_custom)
        customUrl.setOnClickListener(ToggleVisibilityListener(defaultUrl, defaultUrlStaging, customLabel, btnSave, editText))
        // The current URL is compared with the two fixed choices for this type. A match checks
        // that radio button, and any other value checks the custom one. Setting isChecked in code
        // does not fire the click listeners above.
        when (type) {
            EndpointType.FORECAST -> {
                label.text = "Forecast endpoint"
                defaultUrl.text = "https://api.bravidex.net"
                defaultUrlStaging.text = "https://staging-api.bravidex.net"
                when (settings.forecastUrl) {
                    "https://api.bravidex.net" -> defaultUrl.isChecked = true
                    "https://staging-api.bravidex.net" -> defaultUrlStaging.isChecked = true
                    else -> customUrl.isChecked = true
                }
            }
            EndpointType.MAP -> {
                label.text = "Map endpoint"
                defaultUrl.text = "https://maps-android.bravidex.net"
                defaultUrlStaging.text = "https://staging-maps-android.bravidex.net"
                when (settings.mapUrl) {
                    "https://maps-android.bravidex.net" -> defaultUrl.isChecked = true
                    "https://staging-maps-android.bravidex.net" -> defaultUrlStaging.isChecked = true
                    else -> customUrl.isChecked = true
                }
            }
            EndpointType.MAP_MULTI -> {
                label.text = "Map-multi endpoint"
                defaultUrl.text = "https://maps-android-multi.bravidex.net"
                defaultUrlStaging.text = "https://staging-maps-android-multi.bravidex.net"
                when (settings.mapMultiUrl) {
                    "https://maps-android-multi.bravidex.net" -> defaultUrl.isChecked = true
                    "https://staging-maps-android-multi.bravidex.net" -> defaultUrlStaging.isChecked = true
                    else -> customUrl.isChecked = true
                }
            }
        }
        dialog.setView(dialogView)
        dialog.show()
    }

    /**
     * Called with the chosen URL. Passing the current URL does nothing, so selecting the same
     * endpoint again clears no caches.
     */
    fun setEndpoint(type: EndpointType, url: String) {
        when (type) {
            EndpointType.FORECAST -> if (url != settings.forecastUrl) {
                settings.forecastUrl = url
                forecastText.text = settings.forecastUrl
                activity?.cacheDir?.let {
                    // A forecast change clears the app cache on a coroutine in GlobalScope, which
                    // is not tied to this fragment's lifecycle.
                    GlobalScope.launch {
                        ClearAppCacheCoroutine(it).invoke()
                    }
                }
            }
            // A map change clears only the radar group of caches. The label and the cache clearing
            // are both skipped when the fragment has no activity.
            EndpointType.MAP -> if (url != settings.mapUrl) {
                settings.mapUrl = url
                activity?.let {
                    mapText.text = settings.mapUrl
                    clearMapCaches(it.cacheDir, true, false)
                }
            }
            // A map-multi change clears only the caches of the default layers.
            EndpointType.MAP_MULTI -> if (url != settings.mapMultiUrl) {
                settings.mapMultiUrl = url
                activity?.let {
                    mapMultiText.text = settings.mapMultiUrl
                    clearMapCaches(it.cacheDir, false, true)
                }
            }
        }
    }

    /**
     * Rows are only appended, never cleared, so callers that refill a list must empty the layout
     * first.
     */
    private fun showLocations(value: List<GeoPlace>?, layout: ViewGroup?) {
        // A null or empty list shows one "No locations" row with its subtitle and both buttons
        // hidden. Nothing is added when the layout is null.
        if (value == null || value.isEmpty()) {
            if (layout != null) {
                val copyView = layoutInflater.inflate(R.layout.layout_debug_item, layout, false)
                copyView.findViewById<TextView>(R.id.debug_title).text = "No locations"
                copyView.findViewById<TextView>(R.id.debug_subtitle).visibility = View.GONE
                copyView.findViewById<ImageButton>(R.id.copy_button).visibility = View.GONE
                copyView.findViewById<ImageButton>(R.id.json_button).visibility = View.GONE
                layout.addView(copyView)
            }
        } else {
            for (place in value) {
                // A GeoPlace that GeoPlace.isEmpty accepts stands for the current location, so its
                // coordinates come from LocationHelper's last location rather than from the place
                // itself.
                if (GeoPlace.isEmpty(place)) {
                    val location = LocationHelper(context!!).lastLocation
                    // Coordinates are formatted with Locale.US so that the decimal separator is
                    // always a dot. For example, 37.77493 and -122.41942 become "37.7749,
                    // -122.4194".
                    addLocationRow(
                        place,
                        layout,
                        getString(R.string.current_location_title),
                        String.format(
                            Locale.US,
                            "%.4f, %.4f",
                            location.first,
                            location.second
                        )
                    )
                    continue
                }
                addLocationRow(
                    place,
                    layout,
                    place.name,
                    String.format(
                        Locale.US,
                        "%.4f, %.4f",
                        place.latitude,
                        place.longitude
                    )
                )
            }
        }
    }

    /**
     * Builds one row per place. Nothing happens when the layout is null.
     */
    private fun addLocationRow(place: GeoPlace?, layout: ViewGroup?, title: String, subtitle: String) {
        if (layout != null) {
            val copyView = layoutInflater.inflate(R.layout.layout_debug_item, layout, false)
            copyView.findViewById<TextView>(R.id.debug_title).text = title
            copyView.findViewById<TextView>(R.id.debug_subtitle).text = subtitle
            // The subtitle is read when the button is clicked, so the copied text is the formatted
            // "lat, lng" string shown in the row.
            copyView.findViewById<ImageButton>(R.id.copy_button).setOnClickListener(OnClickListener { _: View ->
                val latLng = copyView.findViewById<TextView>(R.id.debug_subtitle)?.text ?: ""
                copyToClipboard(latLng, "Lat/Lng", R.string.copied_location_lat_lng)
            })

            val jsonButton: ImageButton = copyView.findViewById(R.id.json_button)
            // The place is stored in the button tag and read back on click; a null or non-GeoPlace
            // tag passes null to AppResources.showDebugJson.
            jsonButton.tag = place
            jsonButton.setOnClickListener(
                OnClickListener { view: View ->
                    AppResources.showDebugJson(activity, view.tag as? GeoPlace)
                }
            )
            layout.addView(copyView)
        }
    }

    /**
     * If there is no activity or the service is not a ClipboardManager, nothing is copied and no
     * toast is shown.
     */
    private fun copyToClipboard(textToCopy: CharSequence?, label: CharSequence, message: Int) {
        val clipboard: Any? = activity?.getSystemService(Context.CLIPBOARD_SERVICE)
        if (clipboard is ClipboardManager) {
            val clip = ClipData.newPlainText(label, textToCopy)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows picker values as plain decimal numbers.
     */
    object IntegerFormatter : NumberPicker.Formatter {
        override fun format(value: Int): String {
            return value.toString()
        }
    }

    companion object {
        /**
         * Kept in the companion object so the background work holds no reference to the fragment.
         * The two flags select independent groups of cache directories, and both may be set
         * together.
         */
        private fun clearMapCaches(cacheDir: File, clearRadarLayers: Boolean, clearAllLayers: Boolean) {
            // Runs on Dispatchers.Default in GlobalScope, so the deletion continues even after the
            // screen is closed.
            GlobalScope.launch(Dispatchers.Default) {
                // deleteQuietly does not throw on a missing file or directory. The catch drops any
                // other exception, so a failed clear is silent.
                try {
                    if (clearRadarLayers) {
                        // The radar group holds the radar and precipitation forecast directories
                        // from getCacheDirectory called with true, plus three fixed basemap
                        // folders under the cache directory.
                        arrayOf(
                            WeatherLayer.RADAR.getCacheDirectory(cacheDir, true),
                            WeatherLayer.PRECIP_FORECAST.getCacheDirectory(cacheDir, true),
                            File(cacheDir, "darksky_precip_basemap"),
                            File(cacheDir, "darksky_precip_basemap_dark"),
                            File(cacheDir, "darksky_temp_basemap")
                        ).forEach {
                            FileUtils.deleteQuietly(it)
                        }
                    }
                    if (clearAllLayers) {
                        // Each default layer's directory comes from getCacheDirectory called with
                        // false, unlike the two radar entries above.
                        WeatherLayer.defaultLayers().forEach {
                            FileUtils.deleteQuietly(it.getCacheDirectory(cacheDir, false))
                        }
                    }
                } catch (ignored: Exception) {}
            }
        }
    }
}
