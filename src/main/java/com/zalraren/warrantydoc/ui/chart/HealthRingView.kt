/*
 * Draws a circular gauge: a full background ring, a progress arc for a completeness value between
 * 0 and 1, and a score with a label stacked in the centre. setMetrics stores the values and
 * invalidates the view. On every pass, onDraw recomputes the ring bounds, stroke widths and text
 * layout from the current size and density. Until setMetrics is called, the arc is empty and the
 * centre shows a dash.
 */
package com.zalraren.warrantydoc.ui.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zalraren.warrantydoc.R

/**
 * HealthRingView：首页健康分仪表盘。
 *
 *  - 外圈：背景描边 + 进度描边（按 completeness 0~1 填充）
 *  - 中心：上方大字号的健康分 + 下方小字标签
 *
 *  外部调用 setMetrics(score, completeness) 即可触发重绘。
 *  completeness 0~1，越大弧越满；score 文本直接展示。
 */
class HealthRingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // 完整度（0~1）与分数文本
    private var completeness = 0f
    private var scoreText = "—"

    // 配色：背景描边用 card_stroke，进度描边用 primary
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.card_stroke)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.primary)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    // 弧线的外接矩形；onDraw 中重算
    private val arcBounds = RectF()
    // 环粗细（dp → px）
    private val strokePx: Float get() = 10f * resources.displayMetrics.density

    /** 外部调用：传入分数与完整度（0~1），触发重绘 */
    fun setMetrics(score: Int, completeness: Float) {
        scoreText = score.toString()
        // Out-of-range input is clamped, so 1.4 draws a full ring and -0.2 draws no progress arc.
        this.completeness = completeness.coerceIn(0f, 1f)
        invalidate()
    }

    /**
     * The progress arc starts at -90°, the 12 o'clock position, and sweeps 360 × completeness
     * clockwise, so 0.25 fills the top-right quarter.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 圆环外接矩形：四周各留一个线宽，避免描边被裁
        arcBounds.set(
            strokePx,
            strokePx,
            width - strokePx,
            height - strokePx
        )
        // 把 strokeWidth 设成实际像素
        trackPaint.strokeWidth = strokePx
        progressPaint.strokeWidth = strokePx

        // 背景圆环（360° 完整描边）
        canvas.drawArc(arcBounds, 0f, 360f, false, trackPaint)
        // 进度圆环（从 -90°=12 点钟起画）
        canvas.drawArc(arcBounds, -90f, 360f * completeness, false, progressPaint)

        // 中央文字：健康分大字 + 小字标签
        val d = resources.displayMetrics.density
        val scorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.primary)
            textAlign = Paint.Align.CENTER
            textSize = 26f * resources.displayMetrics.scaledDensity
            isFakeBoldText = true
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.text_secondary)
            textAlign = Paint.Align.CENTER
            textSize = 11f * resources.displayMetrics.scaledDensity
        }

        // 垂直居中排版：分数 + 6dp 间距 + 小字
        val scoreH = scorePaint.fontMetrics.run { descent - ascent }
        val labelH = labelPaint.fontMetrics.run { descent - ascent }
        val gap = 6f * d
        // The score, the gap and the label form one block, and its top is placed so the block's
        // middle sits at half the view height. With height 200, scoreH 30, gap 6 and labelH 14,
        // the block is 50 tall and starts at y 75.
        val startY = height / 2f - (scoreH + gap + labelH) / 2f
        // Each baseline is the block top minus ascent, which is negative, so the glyph tops start
        // at that line's top edge. The label's top edge is startY + scoreH + gap.
        val scoreY = startY - scorePaint.fontMetrics.ascent
        val labelY = startY + scoreH + gap - labelPaint.fontMetrics.ascent

        canvas.drawText(scoreText, width / 2f, scoreY, scorePaint)
        canvas.drawText(
            context.getString(R.string.home_health_score_label),
            width / 2f,
            labelY,
            labelPaint
        )
    }
}
