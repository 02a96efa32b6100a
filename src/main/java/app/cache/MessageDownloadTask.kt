/*
 * Downloads the message JSON for apiKey and parses it with AppCache.parse. Only when parsing
 * succeeds is the raw body written to the file that CacheReadTask reads.
 */
package app.cache

import app.cache.AppCache.Message
import app.net.FetchResult
import app.net.ForecastApi
import net.bravidex.darksky.DarkSkyApp
import java.io.File
import java.net.HttpURLConnection

class MessageDownloadTask(private val apiKey: String, private val cacheDir: File) {

    internal fun execute(): Message? {
        var rv: Message?
        val testingSettings = DarkSkyApp.getDebugSettings()
        // When debug settings exist with debugMode on, their forecastUrl replaces the fixed base.
        val base = if (testingSettings != null && testingSettings.debugMode) {
            testingSettings.forecastUrl
        } else {
            "https://api.forecast.example"
        }
        val messagesUrl = "$base/internal/messages/android/1.json?k=$apiKey"

        val fr: FetchResult = ForecastApi.fetch(
            messagesUrl, 0, DarkSkyApp.appContext, "", true, 0
        )
        // Only an HTTP 200 with a String body is parsed, so a non-null rv implies the later String
        // cast matches.
        if (fr.statusCode == HttpURLConnection.HTTP_OK && fr.body is String) {
            rv = (fr.body as String).let { AppCache.parse(it) }
        } else {
            rv = null
        }

        // Save a successfully parsed response to the cache file
        if (rv != null) {
            // Write failures are ignored, and the parsed message is still returned.
            try {
                val cachedFile = File(cacheDir, "app_messages.json")
                cachedFile.createNewFile()
                cachedFile.writeText(fr.body as String)
                cachedFile.setLastModified(System.currentTimeMillis())
            } catch (e: Exception) {
                // ignore failure
            }
        }

        return rv
    }
}
