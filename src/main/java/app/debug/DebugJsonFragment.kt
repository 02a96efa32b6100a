/*
 * Shows the raw JSON returned by the forecast endpoint for a chosen or current location,
 * pretty-printed with the time it was shown, and lets it be shared as a file. The spinner's first
 * entry requests the plain forecast; once that forecast is parsed and cached, one Time Machine
 * entry per daily item is appended, and picking one refetches with that day's time. Spinner picks
 * go through ItemSelectedListener, which updates selectedPosition and requestType before calling
 * loadForecast. Every button goes through ClickListener, whose integer code picks the action, and
 * the section buttons scroll to a quoted key in the shown text.
 */
package app.debug

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import app.api.WeatherApi
import app.cache.LocationHelper
import app.data.forecast.GeoPlace
import app.data.forecast.WeatherForecast
import app.net.ForecastApi
import app.util.AppResources
import app.util.UnitConverter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.bravidex.darksky.DarkSkyApp
import net.bravidex.darksky.R
import net.bravidex.darksky.fragments.LifecycleCoroutineFragment
import org.json.JSONException
import org.json.JSONObject

class DebugJsonFragment : LifecycleCoroutineFragment() {

    private lateinit var scrollView: ScrollView
    private lateinit var jsonView: TextView
    private lateinit var updatedAtView: TextView
    private lateinit var locationNameView: TextView
    private lateinit var callTypeSpinner: Spinner
    private lateinit var jumpToFab: FloatingActionButton
    private lateinit var sectionsPopup: LinearLayout

    private var viewCache: HashMap<Int, View>? = null

    /**
     * The 24-hour pattern is used only when the device uses a 24-hour clock; the format is fixed
     * when the fragment is created.
     */
    private val updatedAtFormat = SimpleDateFormat(
        if (UnitConverter.use24HourClock) "MMMM d yyyy, HH:mm:ss" else "MMMM d yyyy, h:mm:ss a",
        Locale.getDefault()
    )
    private val dayFormat = SimpleDateFormat("EE, MMM d", Locale.getDefault())

    /**
     * Set from the "location" argument; null or an empty GeoPlace means the device's last known
     * location is used instead.
     */
    private var location: GeoPlace? = null
    /**
     * Spinner index: 0 is the plain forecast, and n picks forecast.daily[n - 1] for a Time Machine
     * request.
     */
    private var selectedPosition: Int = 0
    private var requestType = RequestType.FORECAST_REQUEST

    // Need to cache Forecast to calculate timestamps for future TimeMachine Requests
    private var forecast: WeatherForecast? = null

    private enum class RequestType {
        FORECAST_REQUEST, TIME_MACHINE_REQUEST
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply { location = getParcelable("location") }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_debug_json, container, false)

        val toolbar = v.findViewById<Toolbar>(R.id.toolbar)
        scrollView = v.findViewById(R.id.scroll_view)
        jsonView = v.findViewById(R.id.json_code)
        updatedAtView = v.findViewById(R.id.updated_at)
        locationNameView = v.findViewById(R.id.location_name)
        callTypeSpinner = v.findViewById(R.id.call_type_text)
        jumpToFab = v.findViewById(R.id.jump_to_fab)
        toolbar.setNavigationOnClickListener(ClickListener(3, this))

        // An empty or missing location is labelled with the current-location string; this label
        // also ends the share subject.
        locationNameView.text = if (GeoPlace.isEmpty(location)) getString(R.string.current_location_title) else location?.name ?: ""

        val endpointView = v.findViewById<TextView>(R.id.endpoint_value)
        endpointView.text = DarkSkyApp.getDebugSettings().forecastUrl

        v.findViewById<ImageButton>(R.id.email_button).setOnClickListener(ClickListener(4, this))
        // A mutable list is needed because ArrayAdapter.add inserts into the list it was given,
        // which fails on a read-only list. Day entries are rebuilt here from the cached forecast,
        // so a re-created view keeps its Time Machine choices.
        val adapter = ArrayAdapter(v.context, R.layout.spinner_item, mutableListOf("Forecast"))
        forecast?.daily?.forEach { day -> adapter.add("${dayFormat.format(day.date)} Time Machine") }
        callTypeSpinner.adapter = adapter
        // If the spinner reports this restored index, ItemSelectedListener ignores it because it
        // equals selectedPosition, so no extra request starts.
        callTypeSpinner.setSelection(selectedPosition)
        callTypeSpinner.onItemSelectedListener = ItemSelectedListener(v, this)

        sectionsPopup = v.findViewById(R.id.json_sections_popup)
        // Each code given here is handled in ClickListener.onClick; the popup rows use 5 to 10 and
        // 0.
        sectionsPopup.findViewById<View>(R.id.jump_to_top).setOnClickListener(ClickListener(5, this))
        sectionsPopup.findViewById<View>(R.id.jump_to_currently).setOnClickListener(ClickListener(6, this))
        sectionsPopup.findViewById<View>(R.id.jump_to_minutely).setOnClickListener(ClickListener(7, this))
        sectionsPopup.findViewById<View>(R.id.jump_to_hourly).setOnClickListener(ClickListener(8, this))
        sectionsPopup.findViewById<View>(R.id.jump_to_daily).setOnClickListener(ClickListener(9, this))
        sectionsPopup.findViewById<View>(R.id.jump_to_flags).setOnClickListener(ClickListener(10, this))
        sectionsPopup.findViewById<View>(R.id.jump_to_alerts).setOnClickListener(ClickListener(0, this))

        jumpToFab.setOnClickListener(ClickListener(1, this))

        v.findViewById<View>(R.id.scroll_view_container).setOnClickListener(ClickListener(2, this))

        return v
    }

    override fun onResume() {
        super.onResume()
        // The forecast is loaded when none is cached or the view shows nothing; otherwise returning
        // to the screen keeps what is already shown until another spinner entry is picked.
        if (forecast == null || jsonView.text.isEmpty()) context?.let { loadForecast(it) }
    }

    private fun loadForecast(context: Context) {
        val locationHelper = LocationHelper(context)

        scope.launch {
            val body = withContext(Dispatchers.IO) {
                var lat: Float
                var lon: Float
                // A null or empty location falls back to the last known device location, whose
                // pair holds latitude first and longitude second.
                if (GeoPlace.isEmpty(location) || location == null) {
                    val location = locationHelper.lastLocation
                    lat = location.first.toFloat()
                    lon = location.second.toFloat()
                } else {
                    lat = location!!.latitude.toFloat()
                    lon = location!!.longitude.toFloat()
                }

                // Time 0 asks for the plain forecast. For a Time Machine pick, position 3 reads
                // daily[2].time and divides it by 1000, so 1,500,000 becomes 1,500. Without a
                // cached forecast it also falls back to 0.
                val time: Long = if (requestType == RequestType.FORECAST_REQUEST) 0L else forecast?.let { it.daily!![selectedPosition - 1].time / 1000 } ?: 0L

                val response = WeatherApi.fetchForecast(lat, lon, time, false,
                    DarkSkyApp.requestOptions, "debug", AppResources.decodeKey(AppResources.decode(ForecastApi.legacyKey)))

                val body = response.body
                // Only a 200 response with a String body is parsed; anything else, including a 200
                // with another body type, yields "Error: " plus the status code, such as "Error:
                // 404".
                if (response.statusCode == 200) {
                    if (body is String) {
                        try {
                            val json = JSONObject(body)
                            // Only plain forecast responses replace the cached forecast, so a Time
                            // Machine pick keeps the day list its index was taken from.
                            if (requestType === RequestType.FORECAST_REQUEST) forecast = WeatherForecast(json)
                            // An indent of 4 spaces per level makes each key start its own line,
                            // which is what scrollToSection scrolls to.
                            return@withContext json.toString(4)
                        } catch (e: JSONException) {
                            // Text that is not valid JSON is shown as received, and an empty body
                            // gets its own message.
                            return@withContext if (body.isEmpty()) "Error: empty response" else body
                        }
                    }
                }
                return@withContext "Error: " + response.statusCode
            }
            // The timestamp records when this result was shown, whether it is JSON or an error.
            updatedAtView.setText(updatedAtFormat.format(Date()))
            jsonView!!.text = body
            // Day entries are appended only while the adapter holds just "Forecast", so later
            // reloads add no duplicates. A forecast with 8 daily items makes the count 9, and
            // every later load skips this block.
            if (callTypeSpinner.adapter.count <= 1 && forecast != null && !forecast!!.daily.isNullOrEmpty()) {
                val adapter = callTypeSpinner.adapter as? ArrayAdapter<String>
                adapter?.run {
                    for (day in forecast!!.daily!!) adapter.add("${dayFormat.format(day.date)} Time Machine")
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Reacts only to a real change of index. Clearing the text first blanks the old result during
     * the new request, and it lets onResume reload if the screen is left before the request ends.
     */
    private class ItemSelectedListener(private val rootView: View, private val fragment: DebugJsonFragment) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (fragment.selectedPosition != position) {
                fragment.selectedPosition = position
                fragment.requestType =
                    if (position == 0) RequestType.FORECAST_REQUEST else RequestType.TIME_MACHINE_REQUEST
                fragment.jsonView.text = ""
                if (rootView.context != null) fragment.loadForecast(rootView.context)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Dispatches on the code given in onCreateView. Codes 0 and 6 to 10 scroll to the alerts,
     * currently, minutely, hourly, daily and flags keys, and 5 scrolls to the top. Code 1 opens
     * the section popup in place of the FAB, 2 closes it, 3 goes back and 4 shares the shown JSON.
     */
    private class ClickListener(private val code: Int, private val fragment: DebugJsonFragment) : View.OnClickListener {

        override fun onClick(v: View?) {
            when (code) {
                0 -> scrollToSection(fragment, "\"alerts\"")
                1 -> {
                    fragment.jumpToFab.hide()
                    fragment.sectionsPopup.visibility = View.VISIBLE
                }
                // A hidden FAB means the popup is open, so a tap on the content closes it;
                // otherwise the tap is ignored.
                2 -> if (!fragment.jumpToFab.isShown) collapsePopup(fragment)
                3 -> fragment.activity?.onBackPressed()
                4 -> {
                    val body = fragment.jsonView.text as String
                    var uri: Uri? = null
                    val activity = fragment.activity

                    activity?.run {
                        try {
                            val outputDir = File(cacheDir, "debug_forecasts")
                            outputDir.mkdirs()
                            val outputFile = File(outputDir, "debug_forecast.json")
                            outputFile.writeText(body)
                            uri = FileProvider.getUriForFile(this,
                                    "net.bravidex.darksky.fileprovider",
                                    outputFile)
                        } catch (ignored: IOException) {
                        }
                    }
                    // If writing the file failed, the URI is still null and nothing is shared.
                    if (uri != null) {
                        // The subject joins the spinner label and the location name, for example
                        // "Forecast, Home".
                        val subject =
                                (fragment.callTypeSpinner.adapter.getItem(fragment.selectedPosition) as String) + ", " + fragment.locationNameView.text.toString()
                        val emailIntent =
                                ShareCompat.IntentBuilder.from(fragment.activity!!).setType("text/plain").setSubject(subject)
                                        .setChooserTitle(R.string.share_chooser_title).intent
                                        .putExtra(Intent.EXTRA_STREAM, uri).setAction(Intent.ACTION_SEND)
                        // A chooser lets the user pick the app that receives the attached file.
                        fragment.activity?.startActivity(Intent.createChooser(emailIntent, null as CharSequence?))
                    }
                }
                5 -> {
                    fragment.scrollView.smoothScrollTo(0, 0)
                    collapsePopup(fragment)
                }
                6 -> scrollToSection(fragment, "\"currently\"")
                7 -> scrollToSection(fragment, "\"minutely\"")
                8 -> scrollToSection(fragment, "\"hourly\"")
                9 -> scrollToSection(fragment, "\"daily\"")
                10 -> scrollToSection(fragment, "\"flags\"")
            }
        }
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Has the same effect as collapsePopup; it runs after every section jump, whether or not the
     * key was found.
     */
    private fun hideSectionsPopup() {
        sectionsPopup.visibility = View.GONE
        jumpToFab.show()
    }

    companion object {

        private fun collapsePopup(fragment: DebugJsonFragment) {
            fragment.sectionsPopup.visibility = View.GONE
            fragment.jumpToFab.show()
        }

        private fun scrollToSection(fragment: DebugJsonFragment, blockLabel: String) {
            // Takes the first occurrence of the quoted key anywhere in the text, so a nested key
            // with the same name that appears earlier would be chosen instead.
            val blockIndex: Int = fragment.jsonView.text.toString().indexOf(blockLabel)
            if (blockIndex == -1) {
                // A missing key, such as no "alerts" block in the response, shows a toast instead
                // of scrolling.
                fragment.context?.let { Toast.makeText(it, blockLabel + " block DNE", Toast.LENGTH_LONG).show() }
            } else {
                // The character offset is turned into a line through the TextView's layout. That
                // line's top plus the TextView's own top inside the ScrollView gives the scroll
                // target.
                val line: Int = fragment.jsonView.layout.getLineForOffset(blockIndex)
                fragment.scrollView.smoothScrollTo(0, fragment.jsonView.top + fragment.jsonView.layout.getLineTop(line))
            }
            fragment.hideSectionsPopup()
        }
    }
}
