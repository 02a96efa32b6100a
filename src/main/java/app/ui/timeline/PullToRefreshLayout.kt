/*
 * Implements a pull-to-refresh container. Its first child is an inflated header holding a circular
 * progress drawable and a "last updated" label; it sits above the content and slides down with it.
 * dispatchTouchEvent turns vertical drags into moveHeader calls, which shift every child by the
 * same displacement and drive the Status machine through setStatus. On release the header is
 * either held at headerHeight while the OnRefreshListener works, or animated back to 0 by
 * AutoScroller. finishRefresh ends a refresh, but not sooner than COMPLETE_DELAY after it started,
 * and then animates the header away.
 */
package app.ui.timeline

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Scroller
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import app.util.UnitConverter
import app.util.AppResources
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.bravidex.darksky.DarkSkyApp
import net.bravidex.darksky.R

@SuppressLint("ViewConstructor")
open class PullToRefreshLayout(context: Context) : ViewGroup(context, null, 0, 0) {

    /**
     * Durations are in milliseconds. DRAG_RATIO halves finger travel, so a 60px drag moves the
     * header 30px. REFRESH_TRIGGER_RATIO scales headerHeight into the release threshold, so a
     * 100px header must be pulled past 120px to refresh.
     */
    companion object {
        private const val COMPLETE_DELAY = 550L

        private const val ANIMATE_TO_TOP_DURATION = 1000
        private const val ANIMATE_TO_REFRESH_DURATION = 350

        private const val DRAG_RATIO = 2f
        private const val REFRESH_TRIGGER_RATIO = 1.2f
        private const val MAX_PROGRESS_TRIM = 0.8f
        private const val MAX_ALPHA = 255
    }

    interface OnRefreshListener {
        fun onRefresh(layout: PullToRefreshLayout)
    }

    /**
     * The cycle runs INITIALIZED (hidden), then PREPARED (pulled but not released past the
     * trigger), then REFRESHING (listener notified), then COMPLETED (animating away). Only
     * setStatus assigns it.
     */
    enum class Status {
        INITIALIZED,
        PREPARED,
        REFRESHING,
        COMPLETED
    }

    private var refreshListener: OnRefreshListener? = null

    val headerView: View
    private val lastUpdateView: TextView
    private val progressDrawable: CircularProgressDrawable
    /**
     * Used by the progress math in moveHeader: the arrow starts growing once the header offset
     * passes headerHeight minus this padding.
     */
    private val headerPaddingPx = AppResources.dpToPx(context, 18)

    private val autoScroller = AutoScroller(context)
    private val completeRunnable = CompleteRunnable()
    /**
     * Twice the platform touch slop. It is compared with the per-event x delta, not with the total
     * distance since the down event.
     */
    private val horizontalSlop = ViewConfiguration.get(context).scaledTouchSlop * 2

    private val lastPoint = PointF()
    private var lastEvent: MotionEvent? = null

    /**
     * Current downward shift of header and content in pixels, never below 0. downOffset snapshots
     * it at ACTION_DOWN to tell whether the gesture moved anything, and completedOffset records
     * where the header was when COMPLETED began.
     */
    private var headerOffset = 0
    private var downOffset = 0
    private var completedOffset = 0

    private var refreshTriggerOffset = 0
    private var headerHeight = 0

    private var touching = false
    private var horizontalSwipe = false
    /**
     * Ensures at most one synthetic ACTION_CANCEL reaches the children per gesture. ACTION_DOWN
     * resets it.
     */
    private var cancelSent = false

    private var status = Status.INITIALIZED
    private var refreshStartTime = 0L

    private var lastUpdated: Date? = null
    private val locale = Locale.getDefault()
    /**
     * The 12/24-hour choice is read once, at construction.
     */
    private val timePattern = if (UnitConverter.use24HourClock) "HH:mm:ss" else "h:mm:ss a"
    private val timeFormat = SimpleDateFormat(timePattern, locale)
    private val dateFormat = SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "MMMM d"), locale)
    var endpoint = "https://api.forecast.example"

    /**
     * The header is inflated with this as parent but not attached, so its layout params come from
     * generateLayoutParams(attr). It is then added as child 0, which the measure, layout and
     * offset loops rely on when they start content at index 1.
     */
    init {
        val headerLayout = LayoutInflater.from(context)
            .inflate(R.layout.layout_ptr_header, this, false)

        lastUpdateView = headerLayout.findViewById(R.id.ptr_header_last_update)

        progressDrawable = CircularProgressDrawable(headerLayout.context)
        progressDrawable.setStyle(CircularProgressDrawable.DEFAULT)
        progressDrawable.invalidateSelf()
        progressDrawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        progressDrawable.invalidateSelf()

        val refreshIcon: ImageView = headerLayout.findViewById(R.id.ptr_header_refresh_icon)
        refreshIcon.setImageDrawable(progressDrawable)

        headerView = headerLayout
        addView(headerView)
    }

    fun setPullToRefreshHandler(handler: OnRefreshListener?) {
        refreshListener = handler
    }

    /**
     * The header is measured first so that headerHeight, margins included, and the refresh trigger
     * are current before layout and drag handling read them.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        measureChildWithMargins(headerView, widthMeasureSpec, 0, heightMeasureSpec, 0)

        val lp = headerView.layoutParams as FrameLayout.LayoutParams
        headerHeight = headerView.measuredHeight + lp.topMargin + lp.bottomMargin
        refreshTriggerOffset = (headerHeight * REFRESH_TRIGGER_RATIO).toInt()

        // Content children are measured against this view's padding and their own margins. Every
        // child must carry FrameLayout.LayoutParams, which the generateLayoutParams overrides
        // ensure.
        for (i in 1..childCount) {
            val child = getChildAt(i) ?: continue
            val childLp = child.layoutParams as FrameLayout.LayoutParams

            val childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, paddingLeft + paddingRight
                    + childLp.leftMargin + childLp.rightMargin, childLp.width)
            val childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom
                    + childLp.topMargin + childLp.bottomMargin, childLp.height)
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
        }
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams =
        FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    override fun generateLayoutParams(attr: AttributeSet): ViewGroup.LayoutParams =
        FrameLayout.LayoutParams(context, attr)

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams =
        FrameLayout.LayoutParams(p!!)

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p != null && p is FrameLayout.LayoutParams

    /**
     * The header's top edge sits headerHeight above the content's top, so at offset 0 it lies just
     * outside the visible area. Both header and content are shifted down by headerOffset, which
     * keeps a pulled state across relayouts.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val top = headerOffset

        // Layout header
        val headerLp = headerView.layoutParams as FrameLayout.LayoutParams
        val headerViewLeft = paddingLeft + headerLp.leftMargin
        val headerViewTop = paddingTop + headerLp.topMargin + top - headerHeight
        headerView.layout(headerViewLeft, headerViewTop,
            headerViewLeft + headerView.measuredWidth, headerViewTop + headerView.measuredHeight)

        // Layout child views
        for (i in 1..childCount) {
            val child = getChildAt(i) ?: continue
            val childLp = child.layoutParams as FrameLayout.LayoutParams
            // Only fixed-width or wrap-content children with horizontal-center gravity are
            // centered; all other children are left-aligned.
            val childLeft = if (childLp.gravity == Gravity.CENTER_HORIZONTAL && childLp.width != LayoutParams.MATCH_PARENT) {
                val childWidth = paddingLeft + paddingRight + childLp.leftMargin + childLp.rightMargin + child.measuredWidth
                (measuredWidth - childWidth) / 2
            } else {
                paddingLeft + childLp.leftMargin
            }
            val childTop = paddingTop + childLp.topMargin + top
            child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
        }
    }

    /**
     * Stops any running animation and a pending completion so neither posts work onto a detached
     * view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        autoScroller.stop()
        removeCallbacks(completeRunnable)
    }

    /**
     * Subclasses override this to report whether the content can still scroll toward its top.
     * While it returns true, moves go to the children and the header stays put.
     */
    protected open fun canScrollUp(direction: Int): Boolean {
        return false
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // If disabled, there is no child or no event, pass the event along
        if (!isEnabled || childCount == 0 || ev == null) {
            return super.dispatchTouchEvent(ev)
        }

        when (ev.action) {
            // Consuming the down event guarantees this layout sees the following moves. Stopping
            // the auto-scroller lets a finger catch a header that is still animating.
            MotionEvent.ACTION_DOWN -> {
                super.dispatchTouchEvent(ev)
                touching = true
                cancelSent = false
                horizontalSwipe = false
                downOffset = headerOffset
                lastPoint[ev.x] = ev.y
                if (autoScroller.scrolling) {
                    autoScroller.stop()
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                lastEvent = ev

                val x = ev.x - lastPoint.x
                // dy is scaled by DRAG_RATIO, while x is the raw delta; both are measured from the
                // previous event, not from the down point.
                val y = (ev.y - lastPoint.y) / DRAG_RATIO
                lastPoint[ev.x] = ev.y

                // A gesture is classified as horizontal only while the header is hidden. Once it
                // is, the remaining moves of that gesture bypass the header.
                if (!horizontalSwipe &&
                    //only ignore swipes if listening for changes in Y
                    headerOffset == 0 &&
                    Math.abs(x) > horizontalSlop &&
                    Math.abs(x) > Math.abs(y)) {
                    horizontalSwipe = true
                }

                if (horizontalSwipe) {
                    return super.dispatchTouchEvent(ev)
                }

                val pullingDown = y > 0
                // A header offset above 0 means the content is still pulled down, so upward drags
                // must move the header back.
                val childScrolledDown = childCount > 1 && headerOffset > 0
                // The header moves only when the content cannot scroll up and either the finger
                // goes down or the header is already out. A drag upward with the header hidden
                // goes to the children.
                if (canScrollUp(-1) || !(pullingDown || childScrolledDown)) {
                    return super.dispatchTouchEvent(ev)
                }

                moveHeader(y)
                return true
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                touching = false

                // On release with the header out, a refresh is attempted. setStatus switches to
                // REFRESHING only from PREPARED beyond the trigger offset, so a short pull leaves
                // status unchanged and takes the branch that animates back to 0.
                if (headerOffset > 0) {
                    setStatus(Status.REFRESHING)
                    when (status) {
                        Status.REFRESHING -> {
                            // A refresh that was released beyond headerHeight springs back to
                            // exactly headerHeight, keeping the spinner fully visible during the
                            // refresh.
                            if (headerOffset > headerHeight) {
                                autoScroller.animateTo(headerHeight, headerOffset, ANIMATE_TO_REFRESH_DURATION)
                            }
                        }
                        else -> if (!touching) {
                            autoScroller.animateTo(0, headerOffset, ANIMATE_TO_TOP_DURATION)
                        }
                    }
                    // If the header moved during this gesture, children receive a cancel instead
                    // of the up, and the up is consumed, so they do not treat the drag as a click.
                    if (headerOffset != downOffset && lastEvent != null) {
                        val lastEvent = lastEvent!!
                        super.dispatchTouchEvent(MotionEvent.obtain(
                            lastEvent.downTime,
                            lastEvent.eventTime + ViewConfiguration.getLongPressTimeout(),
                            MotionEvent.ACTION_CANCEL,
                            lastEvent.x,
                            lastEvent.y,
                            lastEvent.metaState
                        ))
                        return true
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Both finger drags and AutoScroller frames move the header through here. Fractional dy is
     * truncated by toInt, so a 0.7px delta moves nothing and returns early.
     */
    private fun moveHeader(dy: Float) {
        // Ignore upward moves while the header is fully hidden.
        if (dy < 0 && headerOffset == 0) {
            return
        }

        // Calculate the actual displacement after clamping the offset at zero.
        val lastOffset = headerOffset
        headerOffset = Math.max(0, headerOffset + dy.toInt())
        val displacement = headerOffset - lastOffset
        if (displacement == 0) {
            return
        }

        // The first real header movement in a touch gesture cancels the children's gesture. The
        // timestamp is pushed past the long-press timeout.
        if (touching && !cancelSent && headerOffset != downOffset && lastEvent != null) {
            val lastEvent = lastEvent!!
            cancelSent = true
            super.dispatchTouchEvent(MotionEvent.obtain(
                lastEvent.downTime,
                lastEvent.eventTime + ViewConfiguration.getLongPressTimeout(),
                MotionEvent.ACTION_CANCEL,
                lastEvent.x,
                lastEvent.y,
                lastEvent.metaState
            ))
        }

        // Pulling from 0 arms the refresh. After COMPLETED, the refresh re-arms only if the user
        // drags the header back down to at least where it was when completion began.
        if ((status == Status.INITIALIZED && headerOffset > 0 && lastOffset == 0) ||
            (status == Status.COMPLETED && headerOffset >= completedOffset)) {
            setStatus(Status.PREPARED)
        }

        // When the header returns to 0 from a visible position, the state resets. During a drag, a
        // synthetic down at the current point lets the children start scrolling from the same
        // finger position.
        if (headerOffset == 0 && lastOffset != 0) {
            // Reset status to Status.INITIALIZED, if reach the top.
            if (status == Status.COMPLETED || status == Status.PREPARED) {
                setStatus(Status.INITIALIZED)
            }
            // Mock ACTION_DOWN at current point so that can move scrollView
            if (touching && lastEvent != null) {
                val lastEvent = lastEvent!!
                super.dispatchTouchEvent(MotionEvent.obtain(lastEvent.downTime,
                    lastEvent.eventTime, MotionEvent.ACTION_DOWN,
                    lastEvent.x, lastEvent.y, lastEvent.metaState))
            }
        }

        // The header and every content child move by the same clamped displacement, keeping their
        // relative positions from onLayout.
        headerView.offsetTopAndBottom(displacement)
        for (i in 1..childCount) {
            val child = getChildAt(i) ?: continue
            child.offsetTopAndBottom(displacement)
        }
        invalidate()

        // Update the progress indicator only while the user is dragging.
        if (touching && status == Status.PREPARED) {
            // Measure the progress of pulling refresh
            val minOffset = headerHeight - headerPaddingPx
            val maxOffset = refreshTriggerOffset - minOffset
            val extraOffset = headerOffset - minOffset
            val refreshProgress = Math.max(0f, (extraOffset.toFloat() / maxOffset))
            val cappedProgress = Math.min(1f, refreshProgress)

            val scale = Math.min(MAX_PROGRESS_TRIM, refreshProgress * MAX_PROGRESS_TRIM)
            progressDrawable.setStartEndTrim(0f, scale)
            progressDrawable.invalidateSelf()

            if (!progressDrawable.arrowEnabled) {
                progressDrawable.arrowEnabled = true
            }
            progressDrawable.invalidateSelf()

            if (cappedProgress != progressDrawable.arrowScale) {
                progressDrawable.arrowScale = cappedProgress
            }
            progressDrawable.invalidateSelf()

            val strokeStart = refreshProgress * 0.4f - 0.25f
            val rotation = (strokeStart + 0.5f * 2) * 0.5f
            progressDrawable.progressRotation = rotation
            progressDrawable.invalidateSelf()

            // Alpha reaches full at 80% progress. At 0.5 it is 0.625 × 255 = 159.
            progressDrawable.setAlpha((Math.min(refreshProgress * 1.25f, 1f) * MAX_ALPHA).toInt())
        }
    }

    /**
     * Every state except REFRESHING is set unconditionally. REFRESHING is guarded so that the
     * listener fires once per successful pull, and only after a release beyond
     * refreshTriggerOffset.
     */
    private fun setStatus(newStatus: Status, updateTime: Boolean = false) {
        when (newStatus) {
            Status.INITIALIZED, Status.PREPARED -> {
                status = newStatus
                setRefreshing(false)
                updateLastUpdatedView()
            }
            Status.REFRESHING -> {
                if (status == Status.PREPARED && headerOffset > refreshTriggerOffset) {
                    status = newStatus
                    refreshStartTime = System.currentTimeMillis()
                    setRefreshing(true)
                    refreshListener?.onRefresh(this)
                }
            }
            // completedOffset feeds the re-arm check in moveHeader. If the user is still touching,
            // the header is left where the finger holds it.
            Status.COMPLETED -> {
                status = newStatus
                completedOffset = headerOffset
                setRefreshing(false)
                if (updateTime) {
                    setLastUpdatedTimeText(System.currentTimeMillis())
                }
                if (!touching) {
                    autoScroller.animateTo(0, headerOffset, ANIMATE_TO_TOP_DURATION)
                }
            }
        }
    }

    /**
     * Spinning hides the arrow and starts the animation. Stopping also zeroes the trim, so the arc
     * is empty until the next pull redraws it.
     */
    private fun setRefreshing(refreshing: Boolean) {
        if (refreshing) {
            if (progressDrawable.arrowEnabled) {
                progressDrawable.arrowEnabled = false
            }
            progressDrawable.invalidateSelf()
            progressDrawable.start()
        } else {
            progressDrawable.stop()
            progressDrawable.setStartEndTrim(0f, 0f)
            progressDrawable.invalidateSelf()
        }
    }

    /**
     * A time of 0 clears the timestamp and hides the label. Otherwise a single Date instance is
     * created once and reused.
     */
    fun setLastUpdatedTimeText(time: Long) {
        if (time == 0L) {
            this.lastUpdated = null
        } else {
            if (this.lastUpdated == null) {
                this.lastUpdated = Date()
            }
            this.lastUpdated?.time = time
        }

        updateLastUpdatedView()
    }

    private fun updateLastUpdatedView() {
        val lastUpdateLabel = lastUpdateView
        val lastUpdated = this.lastUpdated
        if (lastUpdated != null) {
            // The label shows the time and date from the two formatters created at construction,
            // placed into a string resource.
            var updateText: CharSequence = lastUpdateLabel.resources.getString(R.string.ptr_updated_time,
                timeFormat.format(lastUpdated), dateFormat.format(lastUpdated))

            val debugSettings = DarkSkyApp.getDebugSettings()
            // In debug mode the endpoint is appended on a second line. When it differs from the
            // default value, the trailing characters, as many as the endpoint has, are drawn in
            // the accent color.
            if (debugSettings != null && debugSettings.debugMode) {
                val endpointText = lastUpdateLabel.resources.getString(R.string.ptr_endpoint, endpoint)
                val spannable = SpannableString("$updateText\n$endpointText")
                if (endpoint != "https://api.forecast.example") {
                    spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(lastUpdateLabel.context, R.color.accent)),
                        spannable.length - endpoint.length, spannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
                updateText = spannable
            }
            lastUpdateLabel.text = updateText

            lastUpdateLabel.visibility = View.VISIBLE
        } else {
            lastUpdateLabel.visibility = View.GONE
        }
    }

    /**
     * Keeps the spinner visible for at least COMPLETE_DELAY after the refresh began. Example: a
     * refresh started 200 ms ago completes after a further 350 ms. One that is already older than
     * 550 ms, or never started (refreshStartTime 0), completes at once.
     */
    fun finishRefresh(updateTime: Boolean) {
        val delay = COMPLETE_DELAY - (System.currentTimeMillis() - refreshStartTime)
        if (delay <= 0) {
            setStatus(Status.COMPLETED, updateTime)
        } else {
            completeRunnable.updateTimeOnComplete = updateTime
            postDelayed(completeRunnable, delay)
        }
    }

    /**
     * A single instance is reused for every delayed completion, so a later finishRefresh
     * overwrites the pending updateTime flag.
     */
    private inner class CompleteRunnable : Runnable {

        var updateTimeOnComplete = false

        override fun run() {
            setStatus(Status.COMPLETED, updateTimeOnComplete)
        }

    }

    /**
     * Animates the header by posting itself each frame. The Scroller runs from 0 to the total
     * distance, and each frame's change in currY goes to moveHeader. Example: animateTo(100, 150)
     * scrolls to -50, delivered in steps such as -12, -20 and -18.
     */
    private inner class AutoScroller(context: Context) : Runnable {

        val scroller = Scroller(context)
        var lastScrollY = 0
        var scrolling = false

        /**
         * Equal start and end positions are a no-op, so a running animation is not interrupted for
         * nothing.
         */
        fun animateTo(toY: Int, fromY: Int, duration: Int) {
            if (fromY != toY) {
                stop()
                scroller.startScroll(0, 0, 0, toY - fromY, duration)
                post(this)
                scrolling = true
            }
        }

        override fun run() {
            if (scroller.computeScrollOffset()) {
                val currentY = scroller.currY
                val deltaY = (currentY - lastScrollY).toFloat()
                lastScrollY = currentY
                moveHeader(deltaY)
                post(this)
            } else {
                scrolling = false
                lastScrollY = 0
                removeCallbacks(this)
            }
        }

        /**
         * Resets the frame baseline and removes pending frames so that the next animateTo starts
         * its deltas from 0.
         */
        fun stop() {
            scrolling = false
            lastScrollY = 0
            removeCallbacks(this)

            if (!scroller.isFinished) {
                scroller.forceFinished(true)
            }
        }
    }
}
