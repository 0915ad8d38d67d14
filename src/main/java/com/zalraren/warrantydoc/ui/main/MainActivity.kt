/*
 * Hosts four tab fragments in one container and switches between them by hiding and showing, so
 * each fragment and its view survive tab changes. The bottom navigation listener and every
 * navigate method go through switchTab, which records the shown tab in currentTabId. That id is
 * saved with the instance state and read back on recreation. Navigate methods that act on the Care
 * fragment switch to it first, then post the call so it runs after the switch's transaction.
 */
package com.zalraren.warrantydoc.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.WarrantyRiskBucket

/**
 * 主壳：四 Tab 使用 add+hide（不用 replace）。
 * 各 Tab 的 View 常驻，仅 [switchTab] 切换可见性。
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG_HOME = "tag_home"
        private const val TAG_COMPANION = "tag_companion"
        private const val TAG_CARE = "tag_care"
        private const val TAG_OWNER = "tag_own"

        private val ALL_TAGS = listOf(TAG_HOME, TAG_COMPANION, TAG_CARE, TAG_OWNER)

        private const val KEY_TAB_ID = "key_tab_id"
    }

    private lateinit var bottomNav: BottomNavigationView

    /**
     * Held only in memory and not written to the saved instance state.
     */
    private var pendingCareRoomFilter: String? = null
    private var currentTabId: Int = R.id.tab_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the system bars. The insets listener below pads the bottom
        // navigation by the bottom bar height, so its items stay above that bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottom_nav)

        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bars.bottom)
            insets
        }

        bottomNav.setOnItemSelectedListener { item ->
            switchTab(item.itemId)
            true
        }

        // On a fresh start the home fragment is added directly, and setting selectedItemId then
        // fires the listener, which calls switchTab again for the same tab. On recreation the
        // fragment manager restores the fragments itself, so only the tab id is read back.
        if (savedInstanceState == null) {
            switchTab(R.id.tab_home)
            bottomNav.selectedItemId = R.id.tab_home
        } else {
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_home)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun switchTab(tabId: Int) {
        // Ids with no tag are ignored, so createFragment is only called for ids tagFor maps and
        // its exception is not reached from here.
        val targetTag = tagFor(tabId) ?: return
        // The bottom nav's listener calls this again right after each switch; running the pending
        // add first lets that call find the fragment instead of adding a second copy.
        supportFragmentManager.executePendingTransactions()
        val existing = supportFragmentManager.findFragmentByTag(targetTag)

        // Skips the transaction when this tab is already current and its fragment is visible, as
        // on the listener's repeat call.
        if (existing?.isVisible == true && currentTabId == tabId) return

        val ft = supportFragmentManager.beginTransaction()
        // Hides every other tab fragment that exists; tabs never opened have nothing to hide.
        for (tag in ALL_TAGS) {
            val f = supportFragmentManager.findFragmentByTag(tag)
            if (f != null && f !== existing) ft.hide(f)
        }
        if (existing == null) {
            val newFragment = createFragment(tabId)
            ft.add(R.id.fragment_container, newFragment, targetTag)
        } else {
            ft.show(existing)
        }
        // commit is asynchronous, so the fragment is not yet attached when this returns.
        ft.commit()
        currentTabId = tabId
    }

    private fun createFragment(tabId: Int): Fragment = when (tabId) {
        R.id.tab_home -> HomeFragment()
        R.id.tab_companion -> CompanionWorkshopFragment()
        R.id.tab_care -> CareLanesFragment()
        R.id.tab_owner -> OwnerHubFragment()
        else -> throw IllegalStateException("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = when (tabId) {
        R.id.tab_home -> TAG_HOME
        R.id.tab_companion -> TAG_COMPANION
        R.id.tab_care -> TAG_CARE
        R.id.tab_owner -> TAG_OWNER
        else -> null
    }

    // ── 导航 ─────────────────────────────────────────────────────

    fun navigateToCareTab() {
        switchTab(R.id.tab_care)
        bottomNav.selectedItemId = R.id.tab_care
    }

    fun navigateToCareExpiringZone() {
        switchTab(R.id.tab_care)
        bottomNav.selectedItemId = R.id.tab_care
        // The call is posted so the fragment added or shown by the commit can be found by tag. If
        // it is absent or of another type, the as? cast gives null and nothing is called.
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_CARE) as? CareLanesFragment)
                ?.applyWarrantyFilter(WarrantyRiskBucket.WITHIN_30)
        }
    }

    fun navigateToCompanionTab() {
        switchTab(R.id.tab_companion)
        bottomNav.selectedItemId = R.id.tab_companion
    }

    fun navigateToCompanionNew() {
        navigateToCareTab()
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_CARE) as? CareLanesFragment)?.openAddForm()
        }
    }

    fun navigateToCompanionExpiring() {
        navigateToCareTab()
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_CARE) as? CareLanesFragment)
                ?.applyWarrantyFilter(WarrantyRiskBucket.WITHIN_30)
        }
    }

    fun navigateToCompanionWithRoom(room: String) {
        // Stored before switching, so the value is already set when the posted
        // applyPendingRoomFilter runs.
        pendingCareRoomFilter = room
        switchTab(R.id.tab_care)
        bottomNav.selectedItemId = R.id.tab_care
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_CARE) as? CareLanesFragment)
                ?.applyPendingRoomFilter()
        }
    }

    fun navigateToCompanionAndEdit(deviceId: String) {
        navigateToCareTab()
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_CARE) as? CareLanesFragment)
                ?.openEditForm(deviceId)
        }
    }

    /**
     * Read-once handoff: returns the stored room and clears it, so a second call returns null
     * until another room is set.
     */
    fun consumePendingDevicesRoomFilter(): String? {
        val v = pendingCareRoomFilter
        pendingCareRoomFilter = null
        return v
    }

    fun navigateToCareWithWarrantyFilter(bucket: WarrantyRiskBucket) {
        switchTab(R.id.tab_care)
        bottomNav.selectedItemId = R.id.tab_care
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_CARE) as? CareLanesFragment)
                ?.applyWarrantyFilter(bucket)
        }
    }
}
