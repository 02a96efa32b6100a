/*
 * Fills the support fragment's FAQ list from fetched categories, each title followed by its
 * questions, or shows the error text when the fetch returns nothing; it suspends, so the caller
 * must run it in a coroutine.
 */
package app.debug

import android.view.View.GONE
import android.view.View.VISIBLE

class FaqLoadTask(private val fragment: SupportFragment) {

    suspend operator fun invoke() {
        val response = fragment.fetchSupportFaq()

        if (response.isEmpty()) {
            // The error replaces the list only when it is visible but holds no items, so an empty
            // later fetch leaves earlier items on screen.
            if (fragment.recyclerView.visibility == VISIBLE && fragment.adapter.itemCount == 0) {
                fragment.progressBar.visibility = GONE
                fragment.errorText.visibility = VISIBLE
                fragment.recyclerView.visibility = GONE
            }
        } else {
            fragment.progressBar.visibility = GONE
            fragment.errorText.visibility = GONE
            fragment.recyclerView.visibility = VISIBLE

            val adapter = fragment.adapter
            with(adapter) {
                items.clear()
                response.forEach { category ->
                    items.add(category.title)
                    items.addAll(category.questions)
                }
                expanded = Array(items.size) {
                    false
                }
                notifyDataSetChanged()
            }
        }
    }
}
