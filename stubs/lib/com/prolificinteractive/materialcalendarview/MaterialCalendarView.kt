// Stand-in for com.prolificinteractive.materialcalendarview.MaterialCalendarView (version 2.0.x,
// not served by the registry). Own code written from its callers in src/main/java
// (CalendarFragment and the layout that holds R.id.calView); only the members they call.
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

/**
 * A month view: a top bar with the month's name and arrows to the months either side, a row of
 * weekday names, then six weeks of day cells. Tapping a day selects it and tells the
 * [OnDateSelectedListener]; a sideways swipe (or an arrow) shows the next or previous month and
 * tells the [OnMonthChangedListener]. Every [DayViewDecorator] is asked about each day shown, and
 * what it sets on the [DayViewFacade] is drawn behind that day's number.
 */
class MaterialCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val topbar = LinearLayout(context)
    private val monthTitle = TextView(context)
    private val cells = ArrayList<DayCell>(DAYS_SHOWN)
    private val decorators = ArrayList<DayViewDecorator>()

    private var minimumDate: CalendarDay? = null
    private var maximumDate: CalendarDay? = null
    private var selectedDay: CalendarDay? = null
    private var currentMonth: CalendarDay = firstOfMonth(CalendarDay.today())

    private var monthChangedListener: OnMonthChangedListener? = null
    private var dateSelectedListener: OnDateSelectedListener? = null

    private val selectionColor: Int = TypedValue().let {
        if (context.theme.resolveAttribute(android.R.attr.colorAccent, it, true)) it.data else Color.GRAY
    }

    private val swipes = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (abs(velocityX) <= abs(velocityY)) {
                return false
            }
            // Swiping left moves forward a month, as turning a page does.
            showMonth(addMonths(currentMonth, if (velocityX < 0) 1 else -1))
            return true
        }
    })

    init {
        orientation = VERTICAL
        val tileHeight = (TILE_SIZE_DP * resources.displayMetrics.density).toInt()

        topbar.orientation = HORIZONTAL
        topbar.gravity = Gravity.CENTER_VERTICAL
        topbar.addView(arrow("\u2039", -1), LayoutParams(tileHeight, tileHeight))
        monthTitle.gravity = Gravity.CENTER
        topbar.addView(monthTitle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        topbar.addView(arrow("\u203A", 1), LayoutParams(tileHeight, tileHeight))
        addView(topbar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val firstDayOfWeek = Calendar.getInstance().firstDayOfWeek
        val weekdayNames = DateFormatSymbols.getInstance().shortWeekdays
        val header = LinearLayout(context)
        for (i in 0 until 7) {
            val name = TextView(context)
            name.gravity = Gravity.CENTER
            // Calendar's days run SUNDAY (1) to SATURDAY (7).
            name.text = weekdayNames[(firstDayOfWeek - 1 + i) % 7 + 1]
            header.addView(name, LayoutParams(0, tileHeight, 1f))
        }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        for (week in 0 until DAYS_SHOWN / 7) {
            val row = LinearLayout(context)
            for (i in 0 until 7) {
                val cell = DayCell()
                cells.add(cell)
                row.addView(cell, LayoutParams(0, tileHeight, 1f))
            }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        refresh()
    }

    /**
     * Shows or hides the bar with the month's name and the arrows.
     */
    fun setTopbarVisible(visible: Boolean) {
        topbar.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Shows the month that holds [day].
     */
    fun setCurrentDate(day: CalendarDay) {
        showMonth(firstOfMonth(day))
    }

    /**
     * Makes [day] the one selected day. The [OnDateSelectedListener] is not told.
     */
    fun setSelectedDate(day: CalendarDay) {
        selectedDay = day
        refresh()
    }

    /**
     * Adds [decorator] after the ones already added; where two set the same thing on a day, the
     * later one wins.
     */
    fun addDecorator(decorator: DayViewDecorator) {
        decorators.add(decorator)
        refresh()
    }

    /**
     * Removes every decorator.
     */
    fun removeDecorators() {
        decorators.clear()
        refresh()
    }

    fun setOnMonthChangedListener(listener: OnMonthChangedListener?) {
        monthChangedListener = listener
    }

    fun setOnDateChangedListener(listener: OnDateSelectedListener?) {
        dateSelectedListener = listener
    }

    /**
     * The settings that are changed together through [State.edit].
     */
    fun state(): State = State()

    inner class State internal constructor() {
        fun edit(): StateBuilder = StateBuilder()
    }

    /**
     * Collects new settings; nothing changes until [commit].
     */
    inner class StateBuilder internal constructor() {
        private var minimum = minimumDate
        private var maximum = maximumDate

        /**
         * Days before [day] cannot be selected and their months cannot be shown.
         */
        fun setMinimumDate(day: CalendarDay): StateBuilder {
            minimum = day
            return this
        }

        /**
         * Days after [day] cannot be selected and their months cannot be shown.
         */
        fun setMaximumDate(day: CalendarDay): StateBuilder {
            maximum = day
            return this
        }

        fun commit() {
            minimumDate = minimum
            maximumDate = maximum
            showMonth(currentMonth)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val swiped = swipes.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev) || swiped
    }

    private fun arrow(symbol: String, months: Int): TextView = TextView(context).apply {
        text = symbol
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        setOnClickListener { showMonth(addMonths(currentMonth, months)) }
    }

    /**
     * Shows [month] (a first of the month), kept within the minimum and maximum dates, and tells
     * the [OnMonthChangedListener] when that is another month than before.
     */
    private fun showMonth(month: CalendarDay) {
        var shown = month
        minimumDate?.let { if (shown.key < firstOfMonth(it).key) shown = firstOfMonth(it) }
        maximumDate?.let { if (shown.key > firstOfMonth(it).key) shown = firstOfMonth(it) }
        val changed = shown != currentMonth
        currentMonth = shown
        refresh()
        if (changed) {
            monthChangedListener?.onMonthChanged(this, shown)
        }
    }

    private fun isInRange(day: CalendarDay): Boolean =
        (minimumDate == null || day.key >= minimumDate!!.key) && (maximumDate == null || day.key <= maximumDate!!.key)

    private fun onDayTapped(day: CalendarDay) {
        selectedDay = day
        refresh()
        dateSelectedListener?.onDateSelected(this, day, true)
    }

    /**
     * Lays the current month out over the cells and decorates each of its days.
     */
    private fun refresh() {
        val cal = Calendar.getInstance()
        cal.clear()
        cal.set(currentMonth.year, currentMonth.month - 1, 1)
        monthTitle.text = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(cal.time)
        // Cells before the first falls on its weekday stay empty.
        val offset = (cal[Calendar.DAY_OF_WEEK] - cal.firstDayOfWeek + 7) % 7
        val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        cells.forEachIndexed { i, cell ->
            val dayOfMonth = i - offset + 1
            if (dayOfMonth in 1..daysInMonth) {
                val day = CalendarDay.from(currentMonth.year, currentMonth.month, dayOfMonth)
                val facade = DayViewFacade()
                decorators.forEach { if (it.shouldDecorate(day)) it.decorate(facade) }
                cell.show(day, isInRange(day), day == selectedDay, facade)
            } else {
                cell.show(null, false, false, null)
            }
        }
    }

    /**
     * One day's number, drawn over its decorations.
     */
    private inner class DayCell : TextView(context) {
        private var day: CalendarDay? = null
        private var daySelected = false
        private var decorBackground: Drawable? = null
        private var decorSelection: Drawable? = null
        private var layer: Bitmap? = null
        private val normalColors = textColors
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        init {
            gravity = Gravity.CENTER
            setOnClickListener { day?.let { onDayTapped(it) } }
        }

        fun show(day: CalendarDay?, inRange: Boolean, selected: Boolean, facade: DayViewFacade?) {
            this.day = day
            daySelected = selected
            decorBackground = facade?.backgroundDrawable
            decorSelection = facade?.selectionDrawable
            text = day?.day?.toString() ?: ""
            isEnabled = day != null && inRange
            alpha = if (day == null || inRange) 1f else 0.3f
            if (selected) setTextColor(Color.WHITE) else setTextColor(normalColors)
            layer = null
            invalidate()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            layer = null
        }

        override fun onDraw(canvas: Canvas) {
            if (day != null && (decorBackground != null || daySelected) && width > 0 && height > 0) {
                val bitmap = layer ?: drawLayer().also { layer = it }
                canvas.drawBitmap(bitmap, 0f, 0f, null)
            }
            super.onDraw(canvas)
        }

        /**
         * The decorations, drawn on a canvas the size of this cell, because the app's drawables
         * measure themselves from the canvas they are given.
         */
        private fun drawLayer(): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            decorBackground?.let {
                it.setBounds(0, 0, width, height)
                it.draw(canvas)
            }
            if (daySelected) {
                val selection = decorSelection
                if (selection != null) {
                    selection.setBounds(0, 0, width, height)
                    selection.draw(canvas)
                } else {
                    paint.color = selectionColor
                    canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
                }
            }
            return bitmap
        }
    }

    private companion object {
        const val TILE_SIZE_DP = 44
        const val DAYS_SHOWN = 42

        fun firstOfMonth(day: CalendarDay): CalendarDay = CalendarDay.from(day.year, day.month, 1)

        fun addMonths(month: CalendarDay, months: Int): CalendarDay {
            val index = month.year * 12 + month.month - 1 + months
            return CalendarDay.from(index / 12, index % 12 + 1, 1)
        }
    }
}
