/*
 * Deletes app_messages.json from the given cache directory when it exists, then sets the OptedIn
 * preference to false, all on the IO dispatcher.
 */
package app.debug

import app.cache.AppPrefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClearAppCacheCoroutine(private val cacheDir: File) {

    suspend fun invoke() {
        withContext(Dispatchers.IO) {
            val file = File(cacheDir, "app_messages.json")
            if (file.exists()) {
                file.delete()
            }
            AppPrefs.putBoolean("OptedIn", false)
        }
    }
}
