package com.zalraren.warrantydoc.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.WarrantyRiskBucket

/**
 * 养护 Tab：两条通道——设备（[CompanionFragment]）与养护（[CareFragment]）。
 *
 * 两个子 Fragment 用 add+hide 常驻，顶部切换只改可见性。MainActivity 的导航调用
 * （新增、编辑、房间筛选、保修分桶筛选）都落到设备通道；只切 Tab 的导航（记维修、看养护）
 * 总是显示养护通道。重建后仍停在重建前的通道。
 */
class CareLanesFragment : Fragment() {

    companion object {
        private const val TAG_DEVICES = "lane_devices"
        private const val TAG_CARE = "lane_care"
        private const val KEY_LANE = "key_lane"

        /** Positions of the two tabs in fragment_care_lanes. */
        private const val LANE_DEVICES = 0
        private const val LANE_CARE = 1
    }

    private var lane = LANE_CARE

    /**
     * Calls that arrive before the devices lane has its views are kept here and run in onResume,
     * in arrival order, so none is lost.
     */
    private val pendingDeviceCalls = mutableListOf<(CompanionFragment) -> Unit>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_care_lanes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.let { lane = it.getInt(KEY_LANE, lane) }

        // The switch sits under the status bar, so this root takes the top inset and the lanes
        // receive the insets without it (they pad themselves by whatever top inset they get).
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            v.updatePadding(top = top)
            insets.inset(0, top, 0, 0)
        }

        // After recreation the child FragmentManager brings both lanes back itself.
        if (childFragmentManager.findFragmentByTag(TAG_DEVICES) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.content_container, CompanionFragment(), TAG_DEVICES)
                .add(R.id.content_container, CareFragment(), TAG_CARE)
                .commitNow()
        }

        val laneSwitch = view.findViewById<TabLayout>(R.id.lane_switch)
        laneSwitch.getTabAt(lane)?.select()
        laneSwitch.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showLane(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        showLane(lane)
    }

    override fun onResume() {
        super.onResume()
        val devices = childFragmentManager.findFragmentByTag(TAG_DEVICES) as? CompanionFragment ?: return
        if (devices.view == null) return
        val calls = pendingDeviceCalls.toList()
        pendingDeviceCalls.clear()
        if (calls.isNotEmpty()) showLane(LANE_DEVICES)
        calls.forEach { it(devices) }
    }

    /** A plain switch to this tab shows the care lane; device-lane calls posted after it move on. */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && pendingDeviceCalls.isEmpty()) showLane(LANE_CARE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_LANE, lane)
    }

    // ── MainActivity 的导航入口 ─────────────────────────────────────────────

    /** 设备通道，只列出 [bucket] 命中的设备（与 WarrantyRiskStats 的计数一致）。 */
    fun applyWarrantyFilter(bucket: WarrantyRiskBucket) = onDevicesLane { it.applyBucketFilter(bucket) }

    /** 设备通道，打开新设备表单。 */
    fun openAddForm() = onDevicesLane { it.openNewForm() }

    /** 设备通道，按 MainActivity 暂存的房间筛选；没有暂存的房间时不做任何事。 */
    fun applyPendingRoomFilter() {
        // Read at once: the value is one-shot and may be replaced by a later navigation.
        val room = (activity as? MainActivity)?.consumePendingDevicesRoomFilter() ?: return
        onDevicesLane { it.applyRoomFilter(room) }
    }

    /** 设备通道，打开该设备的编辑表单。 */
    fun openEditForm(deviceId: String) = onDevicesLane { it.openEditForm(deviceId) }

    // ── 通道切换 ─────────────────────────────────────────────────────────────

    private fun onDevicesLane(call: (CompanionFragment) -> Unit) {
        val devices = if (isAdded) childFragmentManager.findFragmentByTag(TAG_DEVICES) as? CompanionFragment else null
        if (devices?.view == null || !isResumed) {
            lane = LANE_DEVICES
            pendingDeviceCalls += call
            return
        }
        showLane(LANE_DEVICES)
        call(devices)
    }

    private fun showLane(target: Int) {
        lane = target
        val root = view ?: return
        root.findViewById<TabLayout>(R.id.lane_switch).getTabAt(target)?.let { if (!it.isSelected) it.select() }
        val devices = childFragmentManager.findFragmentByTag(TAG_DEVICES) ?: return
        val care = childFragmentManager.findFragmentByTag(TAG_CARE) ?: return
        val shown = if (target == LANE_DEVICES) devices else care
        val hidden = if (target == LANE_DEVICES) care else devices
        if (shown.isHidden || !hidden.isHidden) {
            childFragmentManager.beginTransaction().show(shown).hide(hidden).commitNow()
        }
    }
}
