package app.debug

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BulletSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.WeatherApi
import app.cache.AppPrefs
import app.data.forecast.GeoPlace
import app.ui.timeline.AlertBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.util.AppResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.bravidex.darksky.DarkSkyApp
import net.bravidex.darksky.R
import net.bravidex.darksky.fragments.LifecycleCoroutineFragment
import net.bravidex.darksky.ui.DarkSkyTextView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shows the support FAQ as one flat list in which each section title is followed by its questions.
 * The data comes from fetchSupportFaq and is loaded in onResume. A tap on a question expands it or
 * collapses it again. The toolbar offers a back button and a help page in the browser, and the
 * floating button starts a support email.
 */
class SupportFragment : LifecycleCoroutineFragment() {
    /**
     * One parsed FAQ entry. Missing JSON keys arrive as empty strings from optString, so the
     * binder tests the text fields for blank as well as null. A type of exactly "ul" draws
     * bullets, and any other type numbers the answers.
     */
    class Question(
        val question: String,
        val answers: List<String>,
        val additionalTextStart: String?,
        val additionalTextEnd: String?,
        val type: String,
        val link: String?)
    class Section(val title: String, val questions: List<Question>)

    /**
     * Runs on the IO dispatcher and parses the body only for a 200 response whose body is a
     * String, otherwise returning an empty list. It reads the "android" array of sections. A
     * JSONException stops the loop but keeps the sections already added, so a partial list can
     * come back. onResume treats an empty list as an error.
     */
    suspend fun fetchSupportFaq(): ArrayList<Section> = withContext(Dispatchers.IO) {
        val response = WeatherApi.fetchFaq()
        val data = response?.body
        if (response?.statusCode == 200 && data is String) {
            val result = ArrayList<Section>()

            try {
                val json = JSONObject(data)
                val sectionArray = json.getJSONArray("android")
                for (i in 0 until sectionArray.length()) {
                    val section = sectionArray.get(i) as JSONObject
                    val questions = ArrayList<SupportFragment.Question>()
                    val questionArray = section.optJSONArray("questions")
                    if (questionArray != null) {
                        for (j in 0 until questionArray.length()) {
                            val question = questionArray.get(j) as JSONObject
                            // "answer" may be an array, with each element cast to String, or a
                            // single string wrapped in a one-item list. Anything else gives no
                            // answers. For example, ["a","b"] yields two answers, which the binder
                            // renders as a list.
                            val answers: List<String> = when (val answers = question.opt("answer")) {
                                is JSONArray -> ArrayList<String>(answers.length()).apply { repeat(answers.length()) { add(answers.get(it) as String) } }
                                is String -> arrayListOf(answers)
                                else -> ArrayList()
                            }
                            questions.add(SupportFragment.Question(
                                question.optString("title"),
                                answers,
                                question.optString("additionalTextStart"),
                                question.optString("additionalTextEnd"),
                                question.optString("type"),
                                question.optString("link")))
                        }
                    }
                    // Sections with zero questions are dropped, so a feed whose sections are all
                    // empty also produces an empty result and shows the error text.
                    if (questions.isNotEmpty()) result.add(Section(section.optString("title"), questions))
                }
            } catch (e: JSONException) {}
            result
        } else {
            ArrayList()
        }
    }

    class QuestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val questionView = itemView.findViewById<DarkSkyTextView>(R.id.question_text_view)
        val answerView = itemView.findViewById<DarkSkyTextView>(R.id.answer_text_view)
        val linkView = itemView.findViewById<DarkSkyTextView>(R.id.link_text_view)

        /**
         * Builds a new one-character newline at 30% text size each call. Appended after a real
         * newline, it adds a short spacer line between paragraphs instead of a full blank line.
         */
        fun newlineSpan() = SpannableString("\n").apply {
            setSpan(RelativeSizeSpan(.3f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * items and expanded are parallel arrays indexed by adapter position, so expanded must be at
     * least as long as items. onResume replaces both together before notifying.
     */
    class FaqAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Section titles (String) followed by their questions
        var items = ArrayList<Any>()
        // Expanded state per item position
        var expanded = Array<Boolean>(0) { false }

        override fun getItemCount(): Int = items.size
        /**
         * Type 0 means a String section title and 1 means anything else. SpacingDecoration relies
         * on 0 meaning a title.
         */
        override fun getItemViewType(position: Int): Int = if (items[position] is String) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                SectionViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.layout_support_section_title_view, parent, false))
            } else {
                QuestionViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.layout_support_question_view, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when {
                holder is QuestionViewHolder && items[position] is Question -> {
                    val questionItem = items[position] as Question
                    val expanded = expanded[position]
                    holder.questionView.text = questionItem.question

                    // Expanded rows show every line of the answer and the link when it is
                    // non-blank. Collapsed rows cut the answer to one line and hide the link.
                    if (expanded) {
                        holder.answerView.maxLines = Int.MAX_VALUE

                        val linkText = questionItem.link
                        if (!linkText.isNullOrBlank()) {
                            holder.linkView.text = questionItem.link
                            holder.linkView.visibility = View.VISIBLE
                        } else {
                            holder.linkView.visibility = View.GONE
                        }
                    } else {
                        holder.linkView.visibility = View.GONE
                        holder.answerView.maxLines = 1
                    }
                    when {
                        questionItem.answers.isEmpty() -> {
                            holder.answerView.text = ""
                        }
                        questionItem.answers.size == 1 -> {
                            // A single answer is joined to the start and end texts with plain
                            // newlines. For example, start "Note" plus answer "X" gives "Note\nX".
                            val showTextStart = !questionItem.additionalTextStart.isNullOrBlank()
                            val showTextEnd = !questionItem.additionalTextEnd.isNullOrBlank()
                            holder.answerView.text = when {
                                showTextStart && showTextEnd -> "${questionItem.additionalTextStart}\n${questionItem.answers[0]}\n${questionItem.additionalTextEnd}"
                                showTextStart -> "${questionItem.additionalTextStart}\n${questionItem.answers[0]}"
                                showTextEnd -> "${questionItem.answers[0]}\n${questionItem.additionalTextEnd}"
                                else -> questionItem.answers[0]
                            }
                        }
                        else -> {
                            // Two or more answers become separate paragraphs, each carrying its
                            // own leading-margin span, with optional start and end texts around
                            // them.
                            holder.answerView.text = run {
                                val numberLeadingMargin = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.number_leading_margin)
                                val bulletLeadingMargin = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.bullet_margin)
                                val answerList = questionItem.answers
                                val additionalStart = questionItem.additionalTextStart
                                val additionalEnd = questionItem.additionalTextEnd
                                // Numbering is the default: only a type of exactly "ul" switches
                                // to bullets, so a missing type still numbers.
                                val ordered = "ul" != questionItem.type

                                SpannableStringBuilder().apply {
                                    if (!additionalStart.isNullOrEmpty()) {
                                        append(additionalStart)
                                        append("\n")
                                        append(holder.newlineSpan())
                                    }
                                    // The last answer gets no trailing newline, so no empty line
                                    // ends the text. Three answers a, b, c build "a\n", spacer,
                                    // "b\n", spacer, "c".
                                    answerList.forEachIndexed { index, it ->
                                        val trailingNewline = index < answerList.size - 1
                                        val paragraphText = "$it${(if (trailingNewline) "\n" else "")}"
                                        val spannableParagraph = SpannableString(paragraphText).apply {
                                            val marginSpan =
                                                if (ordered) {
                                                    // Numbers count from 1. The indent is the number
                                                    // margin plus half the bullet margin as the gap.
                                                    NumberedMarginSpan(index + 1, numberLeadingMargin, bulletLeadingMargin / 2)
                                                } else {
                                                    BulletSpan(bulletLeadingMargin)
                                                }
                                            // The span covers the whole paragraph including its
                                            // newline, so wrapped lines of that answer stay
                                            // indented.
                                            setSpan(marginSpan, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                        }
                                        append(spannableParagraph)
                                        if (trailingNewline) {
                                            append(holder.newlineSpan())
                                        }
                                    }

                                    // The end text sits after a newline and a spacer, below the
                                    // last answer paragraph.
                                    if (!additionalEnd.isNullOrBlank()) {
                                        append("\n")
                                        append(holder.newlineSpan())
                                        append(additionalEnd)
                                    }
                                }
                            }
                        }
                    }
                    // The tap flips the stored state for this position and rebinds only this row,
                    // which re-runs the expanded or collapsed branch above.
                    holder.itemView.setOnClickListener {
                        this@FaqAdapter.expanded[position] = !this@FaqAdapter.expanded[position]
                        notifyItemChanged(position)
                    }
                }
                // The title layout's root view is itself the TextView, so its text is set
                // directly.
                holder is SectionViewHolder && items[position] is String -> {
                    (holder.itemView as TextView).text = items[position] as String
                }
            }
        }
    }

    /**
     * Titles get sectionSpacing above and half of it below, except the first item, which gets no
     * top gap. Questions get itemSpacing on both sides. With 24 and 4 converted to pixels, a title
     * at position 5 gets 24 above and 12 below, and adjacent questions sit 8 apart.
     */
    class SpacingDecoration(private val sectionSpacing: Int, private val itemSpacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // The position is read from the layout params so it matches the row being laid out at
            // this moment.
            val position = (view.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
            val adapter = parent.adapter
            if (adapter?.getItemViewType(position) == 0) {
                outRect.set(0, if (position == 0) 0 else sectionSpacing, 0, sectionSpacing / 2)
            } else {
                outRect.set(0, itemSpacing, 0, itemSpacing)
            }
        }
    }

    /**
     * Reserves margin plus gap on every line of its paragraph but draws the "n." label only once.
     */
    class NumberedMarginSpan(private val number: Int, private val margin: Int, private val gap: Int) : LeadingMarginSpan {
        override fun getLeadingMargin(first: Boolean): Int = margin + gap

        override fun drawLeadingMargin(c: Canvas?, p: Paint?, x: Int, marginDir: Int, top: Int, baseline: Int, bottom: Int,
                text: CharSequence?, start: Int, end: Int, first: Boolean, layout: Layout?) {
            // The line is the paragraph's first exactly when it starts where the span starts.
            // Wrapped lines keep the indent but get no number. The cast holds because the span is
            // only attached to SpannableStrings.
            if ((text as Spanned).getSpanStart(this) == start && p != null && c != null) {
                // The Paint is shared with the text rendering, so its style is put back after the
                // number is drawn.
                val oldStyle = p.style
                p.style = Paint.Style.FILL
                // The number starts at the margin's x, and its baseline is the line bottom minus
                // the descent, so it sits level with the line's own text.
                c.drawText("${number}.", x.toFloat(), bottom - p.descent(), p)
                p.style = oldStyle
            }
        }
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * These lateinit fields are assigned in onCreateView, and onResume reads them, so the view
     * must be created first.
     */
    lateinit var errorText: TextView
    lateinit var progressBar: ProgressBar
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: FaqAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_support, container, false)
        rootView.findViewById<Toolbar>(R.id.toolbar).apply {
            // Index 0 sends a back press and index 1 opens the help page, as dispatched in
            // ToolbarClickListener.
            setNavigationOnClickListener(ToolbarClickListener(0, this@SupportFragment))
            setTitle(R.string.faq)
            findViewById<ImageButton>(R.id.toolbar_open_in_browser).setOnClickListener(ToolbarClickListener(1, this@SupportFragment))
        }
        rootView.findViewById<FloatingActionButton>(R.id.support_fab).setOnClickListener(EmailTypeClickListener(rootView, this))
        adapter = FaqAdapter()
        recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view).apply {
            setLayoutManager(LinearLayoutManager(getContext()))
            setAdapter(this@SupportFragment.adapter)
            // The raw spacing values of 24 and 4 are passed through AppResources.dpToPx, so they are converted
            // before being used as pixel offsets.
            addItemDecoration(SpacingDecoration(AppResources.dpToPx(context, 24), AppResources.dpToPx(context, 4)))
            // Tells RecyclerView that changes to the adapter's contents do not change the list's
            // own size.
            setHasFixedSize(true)
        }
        errorText = rootView.findViewById<TextView>(R.id.error_text)
        progressBar = rootView.findViewById<ProgressBar>(R.id.progress_bar)
        return rootView
    }

    /**
     * The FAQ is fetched only while the adapter is empty, so returning to a loaded screen does not
     * fetch again. After a failed fetch the list stays empty, and the next resume retries.
     */
    override fun onResume() {
        super.onResume()
        if (adapter.itemCount == 0) {
            errorText.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            // fetchSupportFaq switches to IO by itself, so the view updates after it run in the
            // scope's own context.
            scope.launch {
                val sections = fetchSupportFaq()
                progressBar.visibility = View.GONE
                if (sections.isEmpty()) {
                    errorText.visibility = View.VISIBLE
                } else {
                    // The sections are flattened into titles followed by their questions. For
                    // example, two sections of 2 and 3 questions give 7 items with titles at
                    // positions 0 and 3.
                    val items = ArrayList<Any>()
                    sections.forEach { section ->
                        items.add(section.title)
                        items.addAll(section.questions)
                    }
                    adapter.items = items
                    // Every item starts collapsed, and the array is sized to match the new items.
                    adapter.expanded = Array(items.size) { false }
                    adapter.notifyDataSetChanged()
                }
            }
        } else {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Index 0 triggers the activity's back press, index 1 opens the help URL through AppResources,
     * and any other index does nothing.
     */
    class ToolbarClickListener(private val index: Int, private val fragment: SupportFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            when (index) {
                0 -> fragment.getActivity()?.onBackPressed()
                1 -> AppResources.openUrl(fragment.getActivity(), "https://cloudcast.example/help/android")
            }
        }
    }

    /**
     * Offers the email types from the string array. The chosen label becomes the subject suffix,
     * and the first entry is treated as feedback, which picks the feedback recipient.
     */
    class EmailTypeClickListener(private val view: View, private val fragment: SupportFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            val data = view.resources.getStringArray(R.array.faq_email_types)
            AlertBuilder(view.context)
                .setTitle(R.string.faq_dialog_title)
                .setItems(data, DialogInterface.OnClickListener { _ , which ->
                    sendSupportEmail(fragment, data[which], which == 0)
                })
                .show()
        }
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view cache is cleared after the superclass tears the view down.
        clearViewCache()
    }

    companion object {
        /**
         * Builds a plain-text email with a debug block: app version, Android release, device,
         * debug ID and subscription state. The notification-location line is added only for
         * subscribers, reading "Current" when the stored location is empty and "Fixed" otherwise.
         * The fragment must be attached to an activity.
         */
        fun sendSupportEmail(fragment: SupportFragment, type: CharSequence, isFeedback: Boolean) {
            ShareCompat.IntentBuilder.from(fragment.activity!!).apply {
                addEmailTo(if (isFeedback) "feedback@cloudcast.example" else "android@cloudcast.example")
                setType("text/plain")
                setSubject("Android Support - $type")
                setText("\n---------------------------------\n" +
                    "Debug Information\n\n" +
                    "App Version: 3.3.1 (292)" +
                    "\nAndroid Version: ${Build.VERSION.RELEASE}" +
                    "\nDevice: ${Build.MANUFACTURER} ${Build.MODEL}" +
                    "\nDebug ID: ${AppPrefs.getDebugId(fragment.context)}" +
                    "\nCloudcast Premium: ${if (DarkSkyApp.subscribed) "Subscribed" else "Unsubscribed"}\n" +
                    if (!DarkSkyApp.subscribed) "" else
                    "Notification Location: ${if (GeoPlace.isEmpty(AppPrefs.getNotificationLocation())) "Current" else "Fixed"}")
            }.intent.apply {
                // The mailto data with ACTION_SENDTO limits handlers to email apps, while the
                // recipient, subject and text extras from the builder stay on the intent.
                setData(Uri.parse("mailto:"))
                action = Intent.ACTION_SENDTO
                try {
                    // The chooser has no title. If no app can take the intent, an alert with the
                    // error message and a help button is shown instead, but only while an activity
                    // is present.
                    fragment.activity?.startActivity(Intent.createChooser(this, null))
                } catch (ex: ActivityNotFoundException) {
                    fragment.activity?.let {
                        AlertBuilder(it)
                            .setMessage(R.string.faq_email_error_message)
                            .setPositiveButton(R.string.faq_email_error_button, HelpClickListener(fragment))
                            .show()
                    }
                }
            }
        }
    }
}
