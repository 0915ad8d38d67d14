/*
 * First-run guide. A ViewPager2 shows the pages from the fixed list through an adapter, and the
 * bottom button either moves one page on or, on the last page, ends the guide. Every page change
 * relabels that button. Skipping and finishing both go through finishOnboarding, which records
 * completion, opens MainActivity and closes this activity, so it does not stay on the back stack.
 */
package com.zalraren.warrantydoc.ui.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.ui.main.MainActivity
import com.zalraren.warrantydoc.util.OnboardingPrefs

/**
 * 首次启动引导页。
 *
 * 每页展示插图、标题、副标题和步骤（1 / 3）；"下一步"翻页，最后一页按钮变为"开始使用"。
 * "跳过"或"开始使用"都会标记引导已完成，进入 MainActivity 并关闭本页。
 */
class OnboardingActivity : AppCompatActivity() {

    private data class Page(
        @DrawableRes val image: Int,
        @StringRes val title: Int,
        @StringRes val subtitle: Int,
    )

    /**
     * The adapter's count, the last-page checks and the step label all read this list, so its size
     * drives all of them.
     */
    private val pages = listOf(
        Page(R.drawable.img_onboard_01, R.string.onboard_01_title, R.string.onboard_01_subtitle),
        Page(R.drawable.img_onboard_02, R.string.onboard_02_title, R.string.onboard_02_subtitle),
        Page(R.drawable.img_onboard_03, R.string.onboard_03_title, R.string.onboard_03_subtitle),
    )

    private lateinit var pager: ViewPager2
    private lateinit var btnNext: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_yanxue)

        pager = findViewById(R.id.onboard_pager)
        btnNext = findViewById(R.id.btn_onboard_next)

        pager.adapter = PageAdapter()
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = updateNextButton(position)
        })
        // Sets the label for the starting page straight away, before any page change happens.
        updateNextButton(pager.currentItem)

        btnNext.setOnClickListener {
            // lastIndex is 2 for three pages, so clicks on pages 0 and 1 advance and a click on
            // page 2 finishes.
            if (pager.currentItem < pages.lastIndex) {
                pager.currentItem = pager.currentItem + 1
            } else {
                finishOnboarding()
            }
        }
        findViewById<View>(R.id.btn_onboard_skip).setOnClickListener { finishOnboarding() }
    }

    private fun updateNextButton(position: Int) {
        btnNext.setText(if (position == pages.lastIndex) R.string.onboard_start else R.string.onboard_next)
    }

    private fun finishOnboarding() {
        // Marked first, so the flag is already saved when MainActivity starts.
        OnboardingPrefs.markCompleted()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * An inner class, so binding can read pages and call the activity's getString.
     */
    private inner class PageAdapter : RecyclerView.Adapter<PageAdapter.Holder>() {

        /**
         * Looks the views up once per holder instead of on every bind.
         */
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.iv_onboard_image)
            val title: TextView = view.findViewById(R.id.tv_onboard_title)
            val subtitle: TextView = view.findViewById(R.id.tv_onboard_subtitle)
            val step: TextView = view.findViewById(R.id.tv_onboard_step)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding_yanxue, parent, false))

        override fun getItemCount(): Int = pages.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val page = pages[position]
            holder.image.setImageResource(page.image)
            holder.title.setText(page.title)
            holder.subtitle.setText(page.subtitle)
            // Positions are 0-based, so the first page shows step 1 of pages.size.
            holder.step.text = getString(R.string.onboard_step_fmt, position + 1, pages.size)
        }
    }
}
