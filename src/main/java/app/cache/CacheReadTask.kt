/*
 * Loads the cached message file from cacheDir and parses it with AppCache.parse; a missing file, a
 * read error or invalid JSON all yield null instead of throwing.
 */
package app.cache

import app.cache.AppCache.Message
import java.io.File

class CacheReadTask(private val cacheDir: File) {

    internal fun execute(): Message? {
        var rv: Message? = null
        try {
            val cachedFile = File(cacheDir, "app_messages.json")
            val jsonString = if (cachedFile.exists()) {
                cachedFile.readText()
            } else {
                null
            }
            rv = AppCache.parse(jsonString)
        } catch (e: Exception) {
            // ignore failure
        }
        return rv
    }
}
