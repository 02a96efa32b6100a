/*
 * Shows a weather timeline for one place and day and lets the user step a day back or forward
 * within bounds passed in the arguments. onCreate reads the arguments and builds the date format,
 * onCreateView wires the views, and both onResume and each day shift call refresh. refresh cancels
 * any running fetch and launches a new one whose result either fills the timeline or replaces it
 * with a centered message added to the root view. A global-layout listener keeps the timeline's
 * row height fitted to the space below the toolbar and header.
 */
package app.debug

import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import app.data.forecast.GeoPlace
import app.data.forecast.WeatherForecast
import app.util.AppResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.bravidex.darksky.R
import net.bravidex.darksky.fragments.LifecycleCoroutineFragment
import net.bravidex.darksky.ui.DarkSkyTextView
import net.bravidex.darksky.ui.DarkSkyToolbar
import net.bravidex.darksky.ui.TimelineView

class TimeMachineFragment : LifecycleCoroutineFragment(), ViewTreeObserver.OnGlobalLayoutListener {
    private var location: GeoPlace? = null
    private var fetchJob: Job? = null
    // Selected day, in seconds
    private var timestamp = 0L
    private var noForecastView: TextView? = null
    private var verticalPadding = 0
    private lateinit var toolbar: DarkSkyToolbar
    private lateinit var headerContainer: View
    private lateinit var timelineView: TimelineView
    private lateinit var dateText: TextView
    private lateinit var previousButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var dateFormat: SimpleDateFormat
    // Bounds of the selectable range, in milliseconds
    private var minDay = Int.MIN_VALUE * 1000L
    private var maxDay = Int.MAX_VALUE * 1000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val locale = Locale.getDefault()
        val metrics = resources.displayMetrics
        // Full weekday names are used unless enlarged font scaling (scaledDensity above density)
        // is on and the device is not a tablet, in which case the weekday is abbreviated.
        val presentation = when {
            metrics.scaledDensity <= metrics.density -> "EEEE, MMMM d, yyyy"
            resources.getBoolean(R.bool.is_tablet_dimen) -> "EEEE, MMMM d, yyyy"
            else -> "EE, MMMM d, yyyy"
        }
        // getBestDateTimePattern reorders and localises the skeleton's fields for the current
        // locale.
        dateFormat = SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, presentation), locale)

        val args = arguments ?: return
        location = args.get("location") as? GeoPlace
        minDay = args.getLong("min-day", Int.MIN_VALUE * 1000L)
        maxDay = args.getLong("max-day", Int.MAX_VALUE * 1000L)
        // Example: with maxDay = 864_000_000 ms the upper bound is (864_000_000 - 86_400_000) /
        // 1000 = 777_600 s, one day before maxDay.
        timestamp = args.getLong("time").coerceIn(minDay / 1000, (maxDay - DAY_MS) / 1000)
        // showForecastMessage also uses this zone to find the start of today.
        dateFormat.timeZone = args.getSerializable("timezone") as? TimeZone ?: TimeZone.getDefault()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_time_machine, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        headerContainer = view.findViewById(R.id.header_container)
        dateText = view.findViewById(R.id.date_text)
        dateText.text = dateFormat.format(Date(timestamp * 1000))
        timelineView = view.findViewById(R.id.time_machine_timeline_view)
        // Registered here and removed in onDestroyView, so the listener never outlives the view.
        timelineView.viewTreeObserver.addOnGlobalLayoutListener(this)

        val contentContainer = view.findViewById<View>(R.id.content_container)
        val maxWidth = view.resources.getDimensionPixelSize(R.dimen.forecast_container_max_width)
        if (view.resources.displayMetrics.widthPixels > maxWidth) {
            contentContainer.layoutParams.width = maxWidth
        }
        // Saved once so onGlobalLayout can count the container padding as fixed height.
        verticalPadding = contentContainer.paddingTop + contentContainer.paddingBottom

        val addressText = view.findViewById<TextView>(R.id.address_text)
        var name = location?.name
        // A name of 20 or more characters is cut at its first comma, so "Springfield Township,
        // Ohio" becomes "Springfield Township"; a comma at index 0 is ignored.
        if (name.isNullOrEmpty()) {
            name = ""
        } else if (name.length >= 20) {
            val comma = name.indexOf(",")
            if (comma > 0) {
                name = name.substring(0, comma)
            }
        }
        addressText.text = name

        previousButton = view.findViewById(R.id.time_machine_previous)
        previousButton.setOnClickListener { shiftDay(false) }
        nextButton = view.findViewById(R.id.time_machine_next)
        nextButton.setOnClickListener { shiftDay(true) }
        return view
    }

    private fun shiftDay(isForward: Boolean) {
        // No clamping happens here; staying in range relies on refresh hiding the buttons at the
        // bounds.
        if (isForward) timestamp += DAY_S else timestamp -= DAY_S
        refresh()
    }

    override fun onDestroyView() {
        timelineView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        super.onDestroyView()
    }

    override fun onGlobalLayout() {
        val view = view ?: return
        // The timeline gets the root height minus the toolbar, and the header plus padding is the
        // part it cannot use for rows.
        val availableHeight = view.height - toolbar.height
        val fixedHeight = headerContainer.height + verticalPadding
        timelineView.updateRowHeight(availableHeight, fixedHeight)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        val context = activity ?: return
        // Local copies fix the values the coroutine captures, so a later shift cannot change the
        // day being fetched.
        val location = location
        val timestamp = timestamp
        if (location == null) {
            timelineView.visibility = View.GONE
            showForecastMessage(null)
        } else {
            dateText.text = dateFormat.format(Date(timestamp * 1000L))
            val ms = timestamp * 1000L
            // The next day is reachable only if it too starts before maxDay; INVISIBLE keeps the
            // row's layout stable.
            nextButton.visibility = if (ms + DAY_MS < maxDay) View.VISIBLE else View.INVISIBLE
            previousButton.visibility = if (ms - DAY_MS >= minDay) View.VISIBLE else View.INVISIBLE
            // Cancelling first stops a slower, older fetch from overwriting the timeline for a
            // newer day.
            fetchJob?.cancel()
            fetchJob = scope.launch {
                val forecast = fetchForecast(context.applicationContext, location, timestamp)
                // Only a forecast accepted by AppResources.hasHourlyData reaches the timeline, and
                // any message view is removed first; a null forecast falls to the message branch.
                if (AppResources.hasHourlyData(forecast, 22)) {
                    noForecastView?.let {
                        (view as? ViewGroup)?.removeView(it)
                        noForecastView = null
                    }
                    timelineView.visibility = View.VISIBLE
                    timelineView.setForecast(forecast, true)
                } else {
                    timelineView.visibility = View.GONE
                    showForecastMessage(forecast)
                }
            }
        }
    }

    private suspend fun fetchForecast(context: Context, location: GeoPlace, time: Long): WeatherForecast? = withContext(Dispatchers.IO) {
        AppResources.fetchForecast(context, location.latitude, location.longitude, time, false, "timeMachine", 2)
    }

    private fun showForecastMessage(forecast: WeatherForecast?) {
        // A message view is created only when none is shown; an existing one is left unchanged.
        if (noForecastView == null) {
            noForecastView = DarkSkyTextView(context).apply {
                // A null forecast gives the generic error; otherwise the future error is chosen if
                // the selected day starts at or after today's start in the format's zone, and the
                // past error if not.
                setText(if (forecast == null) R.string.unable_to_get_forecast else if (timestamp * 1000 >= AppResources.startOfDay(System.currentTimeMillis(), dateFormat.timeZone)) R.string.time_machine_future_error else R.string.time_machine_past_error)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)
            }
            val root = view as? ViewGroup
            // The message is inserted just before the root's last child.
            root?.addView(noForecastView, root.childCount - 1)
        }
    }

    companion object {
        private const val DAY_MS = 86_400_000L
        private const val DAY_S = 86_400L
    }
}
