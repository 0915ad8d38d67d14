/*
 * Decorates a tab page's root view with a background image, a status-bar top inset and a promo
 * card, all found by view id or view type. bindTabInset is the entry point: it sets the
 * background, installs the inset listener, and then fills the promo card if the view for
 * promoViewId exists. Every lookup goes through a nullable findViewById, so a layout that lacks a
 * view simply skips that step. The inset target comes from resolveInsetTarget, which prefers a
 * NestedScrollView anywhere in the tree and otherwise falls back to a direct child of the root.
 */
package com.zalraren.warrantydoc.util

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.zalraren.warrantydoc.R

object TabDecorBinding {

    fun bindBackground(root: View, @DrawableRes backgroundRes: Int) {
        root.findViewById<ImageView?>(R.id.iv_tab_background)?.let { iv ->
            iv.setImageResource(backgroundRes)
            // Alpha and layer type are reset on every bind, which overrides whatever the layout or
            // an earlier call set on this ImageView.
            iv.alpha = 1f
            iv.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    }

    /**
     * Does a depth-first, pre-order search that includes the root itself, so the first
     * NestedScrollView in child order wins, however deeply it is nested.
     */
    private fun findNestedScrollView(view: View): NestedScrollView? {
        if (view is NestedScrollView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findNestedScrollView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    /**
     * 找到需要避让状态栏的滚动根节点。
     * - 优先使用 NestedScrollView（可 clipToPadding=false）
     * - 若无 NestedScrollView，回退到根布局中的实体内容根（如 LinearLayout/CoordinatorLayout）
     */
    private fun resolveInsetTarget(root: View): View? {
        findNestedScrollView(root)?.let { return it }
        // The fallback scans only the root's direct children, in order, and returns the first
        // match; children of any other type, such as a FrameLayout, are passed over.
        if (root !is ViewGroup) return null

        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child.id == R.id.iv_tab_background) continue
            if (child is NestedScrollView) return child
            if (child is CoordinatorLayout) {
                // Only the Coordinator's direct children are checked, and the first LinearLayout
                // among them is used.
                for (j in 0 until child.childCount) {
                    val inner = child.getChildAt(j)
                    if (inner is LinearLayout) return inner
                }
                // 没有内层 LinearLayout 时，直接返回 Coordinator 本身
                return child
            }
            if (child is LinearLayout) return child
        }
        return null
    }

    /**
     * Tab 页状态栏避让：不改 xml，用 padding 把首卡/首条从状态栏下方开始。
     */
    fun applyTabRootStatusBarInset(root: View) {
        // With no target, nothing is installed. The gap is added on top of the status-bar height:
        // a 72px bar with a 24px gap gives a top padding of 96px.
        val target = resolveInsetTarget(root) ?: return
        val gap = root.resources.getDimensionPixelSize(R.dimen.tab_promo_margin_below_status)
        if (target is NestedScrollView) {
            // With clipToPadding off, scrolled content can draw into the padded band under the
            // status bar instead of being cut off at the padding edge.
            target.clipToPadding = false
        }
        ViewCompat.setOnApplyWindowInsetsListener(target) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // This replaces the view's top padding on every inset dispatch rather than adding to
            // the XML value. Because insets are returned unconsumed, children still receive them.
            v.updatePadding(top = sys.top + gap)
            insets
        }
        // This asks for an inset pass, so the listener runs even if the window already dispatched
        // insets before it was attached.
        ViewCompat.requestApplyInsets(target)
    }

    /**
     * 装饰图 + 标题卡。
     */
    fun bindPromoInset(
        promoRoot: View,
        @DrawableRes imageRes: Int,
        title: CharSequence,
        subtitle: CharSequence,
    ) {
        promoRoot.findViewById<ImageView?>(R.id.iv_tab_promo)?.setImageResource(imageRes)
        promoRoot.findViewById<TextView?>(R.id.tv_tab_promo_title)?.text = title
        promoRoot.findViewById<TextView?>(R.id.tv_tab_promo_subtitle)?.text = subtitle
        // The cast throws if the parent's layout params are not MarginLayoutParams. The top margin
        // is zeroed because the status-bar spacing now comes from the target's padding.
        val lp = promoRoot.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = 0
        promoRoot.layoutParams = lp
    }

    fun bindTabInset(
        fragment: Fragment,
        root: View,
        @DrawableRes backgroundRes: Int,
        promoViewId: Int,
        @DrawableRes promoImageRes: Int,
        titleRes: Int,
        subtitleRes: Int,
    ) {
        bindBackground(root, backgroundRes)
        applyTabRootStatusBarInset(root)
        root.findViewById<View?>(promoViewId)?.let { promo ->
            bindPromoInset(
                promo,
                promoImageRes,
                fragment.getString(titleRes),
                fragment.getString(subtitleRes),
            )
        }
    }
}
