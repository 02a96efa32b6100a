/*
 * Holds the most recently loaded in-app message and loads it in a coroutine from either the
 * network or a cached JSON file, with the opt-in preference deciding which source is tried first.
 * fetch runs the blocking tasks on the IO dispatcher, stores the result in lastMessage and then
 * posts two EventBus events. parse is shared by both tasks to turn cached or downloaded JSON into
 * a Message, or null.
 */
package app.cache

import app.data.BooleanHolder
import app.data.Marker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import java.io.File

object AppCache {

    /**
     * Written by fetch on every run, and read by listeners after the Marker event. It becomes null
     * when neither source yields a valid message, replacing any earlier one.
     */
    @JvmField
    var lastMessage: Message? = null

    class Message(
            @JvmField val dialogTitle: String,
            @JvmField val dialogMessage: String,
            @JvmField val dialogButton: String,
            @JvmField val link: String,
            @JvmField val forecastTitleA: String,
            @JvmField val forecastMessageA: String,
            @JvmField val forecastTitleB: String,
            @JvmField val forecastMessageB: String,
            @JvmField val notificationsTitle: String,
            @JvmField val notificationsMessage: String,
            @JvmField val widgetsTitle: String,
            @JvmField val widgetsMessage: String
    )

    @JvmStatic
    fun fetch(scope: CoroutineScope, cacheDir: File, apiKey: String): Job =
            scope.launch {
                /**
                 * The elvis operator tries the second source only when the first returns null. For
                 * example, an opted-out user whose download fails gets the cached file, and if
                 * both sources return null then msg is null.
                 */
                val msg = if (!AppPrefs.isOptedIn()) {
                    // Download first; fall back to the cached copy
                    withContext(Dispatchers.IO) {
                        MessageDownloadTask(apiKey, cacheDir).execute()
                    }
                            ?: withContext(Dispatchers.IO) {
                                CacheReadTask(cacheDir).execute()
                            }
                } else {
                    // Read the cached copy first; download only if there is none
                    withContext(Dispatchers.IO) {
                        CacheReadTask(cacheDir).execute()
                    }
                            ?: withContext(Dispatchers.IO) {
                                MessageDownloadTask(apiKey, cacheDir).execute()
                            }
                }
                /**
                 * Assigned before posting, so subscribers reacting to the events see the new
                 * value.
                 */
                lastMessage = msg
                // Notify listeners of the new message and the splash state
                EventBus.getDefault().post(Marker())
                /**
                 * The second event carries the stored CollapsedSplash flag, which is false when it
                 * has never been set.
                 */
                EventBus.getDefault().post(
                        BooleanHolder(
                                AppPrefs.prefs.getBoolean("CollapsedSplash", false)
                        )
                )
            }

    /**
     * Returns null for null, blank or malformed JSON instead of throwing, which lets fetch fall
     * through to its other source.
     */
    fun parse(value: String?): Message? {
        if (value == null || value.isBlank()) return null
        val json: JSONObject
        try {
            json = JSONObject(value)
        } catch (e: JSONException) {
            return null
        }
        // org.json's optString returns an empty string for a missing key, so absent fields become
        // "" rather than failing the parse.
        val dialogTitle = json.optString("dialogTitle")
        val dialogMessage = json.optString("dialogMessage")
        val dialogButton = json.optString("dialogButton")
        val link = json.optString("link")
        val forecastTitleA = json.optString("forecastTitleA")
        val forecastMessageA = json.optString("forecastMessageA")
        val forecastTitleB = json.optString("forecastTitleB")
        val forecastMessageB = json.optString("forecastMessageB")
        val notificationsTitle = json.optString("notificationsTitle")
        val notificationsMessage = json.optString("notificationsMessage")
        val widgetsTitle = json.optString("widgetsTitle")
        val widgetsMessage = json.optString("widgetsMessage")
        // A message counts as usable only when link and dialogMessage are non-blank; the other
        // fields may be empty.
        if (
                dialogTitle == null
                        || link == null || link.isBlank()
                        || dialogMessage == null || dialogMessage.isBlank()
        ) {
            return null
        }
        return Message(
                dialogTitle,
                dialogMessage,
                dialogButton,
                link,
                forecastTitleA,
                forecastMessageA,
                forecastTitleB,
                forecastMessageB,
                notificationsTitle,
                notificationsMessage,
                widgetsTitle,
                widgetsMessage
        )
    }
}
