/*
 * Extends the seek bar's drawing to show ad breaks. setAdBreaks stores the ranges and the duration
 * they are scaled against, then requests a redraw. onDraw paints each range as a band across the
 * track and then redraws the thumb over them.
 */
package bg.go.quatedex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat

/**
 * A seek bar that paints a tick on its track for every ad-break range,
 * mapped as a fraction of the total duration onto the track width.
 */
class AdSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle,
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    var ranges: List<AdBreak> = emptyList()
        private set

    private var totalMs: Long = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.adBreak)
    }
    /**
     * The band reaches 2.5 dp on each side of the track centre, so bands are 5 dp tall; at density
     * 2 that is 10 px.
     */
    private val halfHeightPx = resources.displayMetrics.density * 2.5f

    fun setAdBreaks(breaks: List<AdBreak>, totalDurationMs: Long) {
        ranges = breaks
        totalMs = totalDurationMs
        invalidate()
    }

    /** Clears ranges */
    fun clearAdBreaks() {
        if(ranges.isNotEmpty()) {
            setAdBreaks(emptyList(), 0L)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no duration there is nothing to scale against, and returning here also avoids
        // dividing by zero.
        if (ranges.isEmpty() || totalMs <= 0) return
        val trackWidth = (width - paddingLeft - paddingRight).toFloat()
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (ab in ranges) {
            // Ends are clamped to the duration before scaling: with a 400 px track, 600000 ms
            // total and a break from 60000 to 90000, the band spans 40 to 60 px past paddingLeft.
            val left = paddingLeft + trackWidth * (ab.startMs.coerceIn(0, totalMs)) / totalMs
            val right = paddingLeft + trackWidth * (ab.endMs.coerceIn(0, totalMs)) / totalMs
            if (right > left) {
                canvas.drawRect(left, centerY - halfHeightPx,
                    right, centerY + halfHeightPx, paint)
            }
        }
        // Redraw the thumb so it sits on top of the painted ticks.
        thumb?.let {
            val save = canvas.save()
            canvas.translate((paddingLeft - thumbOffset).toFloat(), paddingTop.toFloat())
            it.draw(canvas)
            canvas.restoreToCount(save)
        }
    }
}
