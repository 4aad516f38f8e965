/*
 * Draws a round power button on a 128-unit virtual square that is scaled uniformly and centred in
 * the view. The fill colour follows connected, and the label follows pending, then connected.
 * Changing connected or pending does not redraw the view by itself, so callers must invalidate it.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.Button
import kotlin.math.min

/**
 * Кнопка питания, рисуемая вручную на Canvas и масштабируемая
 * под размер View.
 */
class TvPowerButton(context: Context) : View(context) {

    var connected: Boolean = false
    var pending: Boolean = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isClickable = true
        isFocusable = true
        // Redraws on any focus change so that the focus ring below appears or disappears.
        setOnFocusChangeListener { _, _ -> invalidate() }
    }

    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For a 256×200 view, scale is 200/128 = 1.5625, so the x offset is (256 − 200)/2 = 28.
        val scale = min(width, height) / 128f
        canvas.save()
        canvas.translate((width - 128f * scale) / 2f, (height - 128f * scale) / 2f)
        canvas.scale(scale, scale)

        val cx = 64f; val cy = 64f
        val r = 55f
        // основной круг
        paint.style = Paint.Style.FILL
        paint.color = if (connected) Pro1Ui.green else Pro1Ui.purple
        // Alpha must be set after color, because assigning color overwrites alpha.
        paint.alpha = if (isEnabled) 255 else 150
        canvas.drawCircle(cx, cy, r, paint)
        paint.alpha = 255

        if (hasFocus()) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            paint.color = Pro1Ui.ink
            canvas.drawCircle(cx, cy, r + 6, paint)
        }

        // иконка питания
        paint.style = Paint.Style.STROKE
        paint.color = Pro1Ui.onAccent
        paint.strokeWidth = 3f
        paint.strokeCap = Paint.Cap.ROUND
        val arcRect = RectF(cx - 18, cy - 31, cx + 18, cy + 5)
        // A 276° sweep starting at -48° leaves an 84° gap centred on the top (-90°), where the
        // vertical line sits.
        canvas.drawArc(arcRect, -48f, 276f, false, paint)
        canvas.drawLine(cx, cy - 35, cx, cy - 15, paint)

        // подпись
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        // For example, a fontScale of 1.3 gives 15.6, which is capped to 15.
        paint.textSize = (12f * resources.configuration.fontScale).coerceAtMost(15f)
        val text = when {
            pending -> "Подождите…"
            connected -> "Отключить"
            else -> "Подключить"
        }
        val measured = paint.measureText(text)
        // Shrinks the text proportionally so the label is at most 94 units wide; for example, a
        // width of 110 scales the size by about 0.855.
        if (measured > 94f) paint.textSize = paint.textSize * (94f / measured)
        canvas.drawText(text, cx, cy + 30f, paint)

        canvas.restore()
    }

}
