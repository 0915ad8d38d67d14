/*
 * Draws a donut chart of labelled counts in the left half of the view, with a legend of colour
 * dots and whole-number percentages along the top of the right half. setData replaces the list and
 * invalidates; onDraw lays everything out from the current size. A slice and its legend row use
 * the same index into a six-colour palette, wrapping so the seventh item reuses the first colour.
 * An empty list draws only a placeholder message.
 */
package com.zalraren.warrantydoc.ui.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.zalraren.warrantydoc.R
import kotlin.math.min

/**
 * PieChartView：按「类别 → 计数」绘制环形（甜甜圈）饼图。
 *
 * 环形 + 中心空洞，中心区域显示总数，外圈右侧内置图例（色块 + 名称 + 百分比）。
 * 数据为空时显示"暂无数据"。
 */
class PieChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    // 图例与数据 [Pair(类别, 数量)]
    private var data: List<Pair<String, Int>> = emptyList()

    // 调色板
    private val palette = intArrayOf(
        R.color.brand, R.color.secondary, R.color.primary_light,
        R.color.success, R.color.warning, R.color.divider
    ).map { ContextCompat.getColor(context, it) }.toIntArray()

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val centerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_primary)
        textSize = spToPx(20f)
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    private val centerSubTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_hint)
        textSize = spToPx(10f)
        textAlign = Paint.Align.CENTER
    }

    private val legendTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_secondary)
        textSize = spToPx(11f)
    }

    private val legendDotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * 直接传入「类别 → 计数」有序列表。
     */
    fun setData(items: List<Pair<String, Int>>) {
        // The list reference is stored as given. Its order sets both the slice order from 12
        // o'clock and the legend row order.
        data = items
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (data.isEmpty()) {
            // 无数据提示
            val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ContextCompat.getColor(context, R.color.text_hint)
                textSize = spToPx(12f)
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText("暂无数据", width / 2f, height / 2f, emptyPaint)
            return
        }

        // 饼占用左半画布宽度，圆心在画布纵向中央；图例占右半区
        val paddingPx = dpToPx(8f)
        val pieAreaW = width * 0.5f   // 左半宽度 = 饼区域
        // The diameter fits the smaller of half the width and the full height, minus 8dp. For
        // example, a 400×160 px view at density 1 gives min(200, 160) − 8 = 152.
        val diameter = min(pieAreaW, height.toFloat()) - paddingPx
        val pieLeft = paddingPx / 2f
        val cx = pieLeft + diameter / 2f
        val cy = height.toFloat() / 2f
        val ringRadius = diameter / 2f

        val sum = data.sumOf { it.second }
        // With counts 3 and 1 the total is 4, giving sweeps of 270° and 90° and legend values of
        // 75% and 25%. A list whose counts are all 0 divides by 1 instead of 0.
        val total = sum.coerceAtLeast(1)

        // 饼扇（270° 起始，顺时针）
        val rect = RectF(pieLeft, cy - ringRadius, pieLeft + diameter, cy + ringRadius)
        var startAngle = -90f
        data.forEachIndexed { idx, (_, count) ->
            val sweep = 360f * count / total
            arcPaint.color = palette[idx % palette.size]
            // 留 1 度缝隙，让扇片分界不粘连
            canvas.drawArc(rect, startAngle, sweep - 1f, true, arcPaint)
            // startAngle advances by the full sweep, so the 1° trimmed from each drawn slice
            // becomes the gap before the next slice.
            startAngle += sweep
        }

        // 中心空洞（甜甜圈内径）
        val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.surface)
        }
        // The hole is painted in the surface colour over the slice centres, so it only reads as
        // hollow on a background of that colour.
        canvas.drawCircle(cx, cy, ringRadius * 0.55f, holePaint)

        // 中心显示总数（真实合计，不是上面防除零的下限 1）
        canvas.drawText(sum.toString(), cx, cy, centerTextPaint)
        canvas.drawText("总计", cx, cy + dpToPx(16f), centerSubTextPaint)

        // 图例：右半区，色块 + 名称 + 百分比
        val legendLeft = pieLeft + diameter + dpToPx(16f)
        val legendTop = dpToPx(8f)
        val legendRowH = dpToPx(18f)
        data.forEachIndexed { idx, (label, count) ->
            val y = legendTop + idx * legendRowH
            legendDotPaint.color = palette[idx % palette.size]
            canvas.drawCircle(legendLeft + dpToPx(5f), y + dpToPx(5f), dpToPx(4f), legendDotPaint)
            // Percentages are truncated toward zero, so three equal counts each show 33% and the
            // legend can add up to less than 100.
            canvas.drawText(
                "$label  ${(count.toFloat() / total * 100).toInt()}%",
                legendLeft + dpToPx(16f), y + dpToPx(8f), legendTextPaint
            )
        }
    }

    private fun dpToPx(dp: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics
    )

    private fun spToPx(sp: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics
    )
}
