/*
 * Runs a place-name autocomplete search for one query and hands the results to the fragment's list
 * adapter. A hit in the fragment's result cache is shown straight away with no request. Otherwise
 * the request runs on the fragment's dispatcher, each JSON feature becomes a SearchResult, and
 * successful answers are stored in the cache before display. Failed or non-200 answers show an
 * error state and are not cached, so the same query is sent again next time.
 */
package app.debug

import app.api.WeatherApi
import app.cache.LocationHelper
import app.debug.LocationSearchFragment.ResultState
import app.debug.LocationSearchFragment.ResultsAdapter
import app.forecast.search.SearchResult
import app.net.ForecastApi
import app.util.AppResources
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale

class SearchTask(
    private val fragment: LocationSearchFragment,
    private val query: String,
    private val locationHelper: LocationHelper?
) {

    suspend operator fun invoke() {

        val cached = fragment.resultCache[query]
        if (cached != null) {
            // A cached empty list means an earlier successful search found nothing, so it maps to
            // EMPTY rather than ERROR.
            val state = if (cached.isEmpty()) {
                ResultState.EMPTY
            } else {
                ResultState.OK
            }
            (fragment.resultList.adapter as? ResultsAdapter)?.setResults(cached, state)
        } else {
            val response = withContext(fragment.dispatcher) {
                val key = AppResources.decodeKey(
                    AppResources.decode(WeatherApi.keyReport), 3
                )
                try {
                    val params = buildString {
                        append("api_key=")
                        append(key)
                        append("&text=")
                        // The query is URL-encoded so spaces and symbols survive in the query
                        // string.
                        append(URLEncoder.encode(query, "UTF-8"))
                        locationHelper?.let { helper ->
                            val lastLoc = helper.lastLocation
                            // Only focus the search when a location is known
                            if (lastLoc.first != 0.0 || lastLoc.second != 0.0) {
                                append("&focus.point.lat=")
                                // Locale.US keeps a dot as the decimal separator; with two
                                // decimals 51.5074 becomes 51.51.
                                append(String.format(Locale.US, "%.2f", lastLoc.first))
                                append("&focus.point.lon=")
                                append(String.format(Locale.US, "%.2f", lastLoc.second))
                            }
                        }
                    }
                    ForecastApi.fetchForecast("${AppResources.getSearchUrl()}/v1/autocomplete?$params", null, null)
                } catch (e: Exception) {
                    null
                }
            }
            val results: LinkedHashSet<SearchResult>
            val state: ResultState
            if (response?.body == null || response.statusCode != 200) {
                results = LinkedHashSet()
                state = ResultState.ERROR
            } else {
                // A LinkedHashSet drops results that are equal under SearchResult's equality and
                // keeps the order of the features array.
                results = LinkedHashSet()
                try {
                    val json = JSONObject(response.body as String)
                    val array = json.getJSONArray("features")
                    for (i in 0 until array.length()) {
                        val feature = array.getJSONObject(i)
                        val result = SearchResult(feature)
                        results.add(result)
                    }
                } catch (e: JSONException) {
                    // Keep whatever was parsed before the error
                }
                if (results.isEmpty()) {
                    state = ResultState.EMPTY
                } else {
                    state = ResultState.OK
                }
                // Drop the oldest query once the cache would exceed seven entries
                if (fragment.resultCache.size + 1 > 7) {
                    fragment.resultCache.entries.iterator().let{
                        it.next().let {
                            fragment.resultCache.remove(it.key)
                        }
                    }
                }
                fragment.resultCache[query] = ArrayList(results)
            }
            (fragment.resultList.adapter as? ResultsAdapter)
                ?.setResults(
                    ArrayList(results),
                    state
                )
        }
    }
}
