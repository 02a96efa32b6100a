/*
 * Shows the saved widgets as a list grouped under one heading per widget type, with an empty view
 * when none exist. Each time the fragment resumes, the widgets are loaded on the IO dispatcher and
 * passed to the adapter, which sorts them and inserts a heading before each type. The fragment
 * also registers for EventBus events on resume and unregisters on pause, so edit results arrive
 * only while the screen is in the foreground. A saved edit replaces the matching widget row in
 * place, and tapping a widget row hands it to WidgetEditClickListener.
 */
package app.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.ItemHolder
import app.forecast.model.WidgetConfig
import app.util.AppResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.bravidex.darksky.R
import net.bravidex.darksky.fragments.LifecycleCoroutineFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class WidgetManagerFragment : LifecycleCoroutineFragment() {

    /**
     * The adapter outlives the views and is reattached in onCreateView.
     */
    private val adapter = WidgetAdapter()

    /**
     * Nullable because the views exist only after onCreateView; the loader uses safe calls on
     * them.
     */
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_widget_manager, container, false)
        v.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        emptyView = v.findViewById(R.id.empty_view)
        v.findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = this@WidgetManagerFragment.adapter
            recyclerView = this
        }
        return v
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the register call in onResume; registering a subscriber that is already
        // registered makes EventBus throw on the next resume.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // The load runs on every resume, so changes made elsewhere show up when the user returns.
        scope.launch {
            val widgets = withContext(Dispatchers.IO) {
                AppResources.loadWidgets(context)
            }
            if (widgets.isEmpty()) {
                emptyView?.visibility = View.VISIBLE
                recyclerView?.visibility = View.GONE
            } else {
                emptyView?.visibility = View.GONE
                recyclerView?.visibility = View.VISIBLE
                adapter.setItems(widgets)
            }
        }
        EventBus.getDefault().register(this)
    }

    /**
     * Matches widgets by widgetId; the type check skips title entries, and every matching row is
     * replaced and redrawn, not just the first.
     */
    @Subscribe
    fun onWidgetEditSavedEvent(result: ItemHolder) {

        val updated = result.entry

        adapter.items.forEachIndexed { index, item ->
            if (item is WidgetConfig && item.widgetId == updated.widgetId) {
                adapter.items[index] = updated
                adapter.notifyItemChanged(index)
            }
        }
    }

    private class TitleViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        val titleText = itemView.findViewById<TextView>(R.id.title_text)
    }

    private class ItemViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {

        val itemTitle = itemView.findViewById<TextView>(R.id.item_title)

        init {
            itemView.isClickable = true
            itemView.isFocusable = true
        }
    }

    private inner class WidgetAdapter internal constructor() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val viewTypeTitle = 0
        private val viewTypeItem = 1

        // Widget types (group titles) mixed with the widgets of each type
        val items = ArrayList<Any>()

        /**
         * Title rows are all entries that are not a WidgetConfig, which are the widget-type
         * headings added by setItems.
         */
        override fun getItemViewType(position: Int): Int {
            return if (items[position] is WidgetConfig) viewTypeItem
            else viewTypeTitle
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == viewTypeTitle) {
                TitleViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_holder_manage_widgets_title, parent, false))
            } else {
                ItemViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_holder_manage_widgets_item, parent, false))
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun setItems(items: List<WidgetConfig>) {
            // Sorting brings widgets of the same type together, which the heading insertion below
            // relies on.
            val sortedWidgets = items.sortedWith(OrderComparator())
            // For an empty input the list is simply cleared, so sortedWidgets.first() is never
            // reached on an empty list.
            if (items.isNotEmpty()) {
                // For widgets loaded with types B, A, A, the sorted list is A, A, B and the result
                // is [A, a1, a2, B, b1]: a heading, its widgets, then the next heading.
                val result = ArrayList<Any>()
                // A title entry precedes each run of widgets sharing a type
                var lastType = sortedWidgets.first().widgetType
                result.add(lastType)
                sortedWidgets.forEach {
                    if (lastType != it.widgetType) {
                        lastType = it.widgetType
                        result.add(lastType)
                    }
                    result.add(it)
                }
                this.items.clear()
                this.items.addAll(result)
            } else {
                this.items.clear()
            }
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TitleViewHolder) {
                context?.let { context ->
                    // The title text comes from the first widget of its group
                    val item = items[position + 1] as WidgetConfig
                    // position + 1 is always in range, because setItems adds a heading only
                    // directly before a widget of its type.
                    holder.titleText.text = item.getTitle(context)
                    val lp = holder.itemView.layoutParams as RecyclerView.LayoutParams
                    // The first heading uses its own top margin; later headings use the
                    // group-separation margin.
                    lp.topMargin = if (position != 0) {
                        context.resources.getDimensionPixelSize(R.dimen.manage_widgets_title_margin)
                    } else {
                        context.resources.getDimensionPixelSize(R.dimen.manage_widgets_title_margin_top)
                    }
                }
            } else if (holder is ItemViewHolder) {
                // Rows bind only while the fragment has an activity; otherwise the holder keeps
                // its old content.
                activity?.let { activity ->
                    val item = items[position] as WidgetConfig
                    // Only the final row of the whole list gets a bottom margin, and other rows
                    // reset it to 0 because holders are recycled.
                    val isLast =  position == items.size - 1
                    with (holder.itemView) {
                        (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                            bottomMargin = if (isLast) {
                                activity.resources.getDimensionPixelSize(R.dimen.manage_widgets_title_margin)
                            } else {
                                0
                            }
                        }

                        setOnClickListener(
                            WidgetEditClickListener(isLast, activity, item)
                        )

                        holder.itemTitle.apply {
                            // Widgets without a stored location show the widget_current_location
                            // string instead of a name.
                            if (item.hasNoLocation()) {
                                setText(R.string.widget_current_location)
                            } else {
                                text = item.locationName
                            }
                        }
                    }
                }
            }
        }

        /**
         * Compares only widgetType, so ties return 0; because sortedWith is stable, widgets of one
         * type keep their loaded order.
         */
        private inner class OrderComparator : Comparator<WidgetConfig> {
            override fun compare(o1: WidgetConfig, o2: WidgetConfig): Int {
                return o1.widgetType.compareTo(o2.widgetType)
            }
        }
    }
}
