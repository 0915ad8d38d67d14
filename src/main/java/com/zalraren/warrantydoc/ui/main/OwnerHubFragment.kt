/*
 * Builds the owner hub tab: a nickname and days-since-first-visit header, a four-cell stat grid,
 * three warranty-risk tiles, quick-action tiles, agreement rows and a reset button. Counts come
 * from DeviceRepository, RepairRepository and TagRepository, and profile values come from
 * MMKVStore. Only device changes arrive through an observer, so repair and room counts are redrawn
 * on resume, after a reset and when the account page closes. The account page is an OwnerFragment
 * on the child back stack. onViewCreated, onHiddenChanged and the back stack listener all route
 * through syncOwnerPage, which hides the hub content and turns the back callback on or off.
 */
package com.zalraren.warrantydoc.ui.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.config.AppConfig
import com.zalraren.warrantydoc.data.model.WarrantyRiskBucket
import com.zalraren.warrantydoc.data.model.WarrantyRiskStats
import com.zalraren.warrantydoc.data.model.WarrantyStatus
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import com.zalraren.warrantydoc.data.repo.TagRepository
import com.zalraren.warrantydoc.ui.about.AboutAppActivity
import com.zalraren.warrantydoc.ui.webview.WebViewActivity
import com.zalraren.warrantydoc.util.MMKVStore
import com.zalraren.warrantydoc.util.TabDecorBinding

/**
 * 物业中心主页：
 *  - 用户昵称 + 陪伴天数徽章
 *  - 资产快览：4 格（设备 / 即将过保 / 维修记录 / 房间）
 *  - 三张风险卡片（30/90/已过保）
 *  - 快捷操作 4 磁贴（换肤 / 编辑昵称 / 关于 / 账户与数据）
 *  - 协议入口 3 行
 *  - 重置数据按钮
 *
 * 业务数据：MMKV key
 *  - "profile_nickname"      : 昵称字符串
 *  - "profile_first_launch_ts" : 首次进入时间戳（用于陪伴天数）
 *  - "profile_theme"         : 0=浅色 / 1=深色 / 其他=跟随系统
 */
class OwnerHubFragment : Fragment() {

    /**
     * MMKVStore keys; the theme value is the index picked in showThemePicker and read back by
     * applyTheme.
     */
    companion object {
        private const val KEY_NICKNAME = "profile_nickname"
        private const val KEY_FIRST_LAUNCH = "profile_first_launch_ts"
        private const val KEY_THEME = "profile_theme"
    }

    /**
     * Assigned in onViewCreated; refreshHeader writes to both, so it must not run before that or
     * lateinit access throws.
     */
    private lateinit var tvNickname: TextView
    private lateinit var tvDaysBadge: TextView

    /**
     * 账户与数据页（[OwnerFragment]）作为子 Fragment 挂在本页的 content_container 里，
     * 随本页一起被 MainActivity 隐藏，所以切 Tab 时不会盖在别的 Tab 上。
     * 返回键只在页面打开且本 Tab 可见时由这里接管，弹出子回退栈回到主页。
     */
    private val ownerPageBack = object : OnBackPressedCallback(false) {
        // Popping the only entry leaves the back stack empty, so the listener from onCreate calls
        // syncOwnerPage, which shows the hub again and disables this callback.
        override fun handleOnBackPressed() {
            childFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered once per fragment instance rather than per view, which is why syncOwnerPage
        // returns early when no view exists.
        childFragmentManager.addOnBackStackChangedListener { syncOwnerPage() }
    }

    /** DeviceRepository 变更时刷新统计与头部。 */
    private val deviceObserver: () -> Unit = {
        refreshHeader()
        view?.let {
            // These two steps need a view and are skipped without one; syncOwnerPage and the reset
            // dialog also call this lambda directly to redraw the repair and room counts.
            renderStatGrid(it)
            renderRiskTiles(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_owner_hub, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecorBinding.bindTabInset(
            this,
            view,
            R.drawable.bg_tab_owner,
            R.id.tab_promo_owner,
            R.drawable.img_tab_promo_owner,
            R.string.tab_promo_owner_title,
            R.string.tab_promo_owner_subtitle
        )
        // Both fields must be set before refreshHeader runs below and before the device observer
        // can fire.
        tvNickname = view.findViewById(R.id.tv_nickname)
        tvDaysBadge = view.findViewById(R.id.tv_days_badge)

        renderStatGrid(view)
        renderRiskTiles(view)
        renderQuickEntries(view)
        renderAgreementEntries(view)

        view.findViewById<View>(R.id.btn_owner_hub_reset).setOnClickListener {
            showClearDialog()
        }
        // Paired with unobserve in onDestroyView, so each view lifetime registers the observer
        // exactly once.
        DeviceRepository.observe(deviceObserver)
        refreshHeader()
        // Tied to viewLifecycleOwner, so the callback is removed with the view and the same object
        // is added again when the view is recreated; the call below sets its enabled state,
        // including when a restored back stack already holds the account page.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, ownerPageBack)
        syncOwnerPage()
    }

    /**
     * The hosting activity hides and shows tab fragments, so re-syncing here stops the callback
     * from taking the back key while another tab is on screen.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        syncOwnerPage()
    }

    /** 账户与数据页打开时收起主页内容，并只在本 Tab 可见时拦截返回键；关闭时重绘（房间与维修无人观察）。 */
    private fun syncOwnerPage() {
        val root = view ?: return
        val open = childFragmentManager.backStackEntryCount > 0
        val hubContent = root.findViewById<View>(R.id.scroll_view)
        // Content that is GONE while the stack is empty means the account page has just closed
        // (count 1 → 0). The redraw happens once because the next line makes the content VISIBLE,
        // so later calls skip it.
        if (!open && hubContent.visibility == View.GONE) deviceObserver()
        hubContent.visibility = if (open) View.GONE else View.VISIBLE
        // Open but hidden gives false, so the back key then goes to the activity instead of
        // popping this child stack.
        ownerPageBack.isEnabled = open && !isHidden
    }

    private fun openOwnerPage() {
        // add rather than replace keeps the hub view alive, and addToBackStack makes the entry
        // count 1, which fires the listener that hides the hub content.
        childFragmentManager.beginTransaction()
            .add(R.id.content_container, OwnerFragment())
            .addToBackStack(null)
            .commit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the repository from calling back into a view that no longer exists.
        DeviceRepository.unobserve(deviceObserver)
    }

    override fun onResume() {
        // Redraws on every resume so that repair and room changes made in other screens show up,
        // because those have no observer.
        super.onResume()
        refreshHeader()
        view?.let {
            renderStatGrid(it)
            renderRiskTiles(it)
        }
    }

    /** 渲染四格资产快览。 */
    private fun renderStatGrid(view: View) {
        bindStatCell(
            view.findViewById(R.id.stat_devices),
            DeviceRepository.getAll().size.toString(),
            getString(R.string.profile_stat_devices)
        )
        // Calls getAll again and counts devices whose status is EXPIRING_SOON; the cell ids
        // stat_memos and stat_wishes hold this count and the room count.
        val expiringCount = DeviceRepository.getAll().count {
            it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON
        }
        bindStatCell(
            view.findViewById(R.id.stat_memos),
            expiringCount.toString(),
            getString(R.string.profile_stat_memos)
        )
        bindStatCell(
            view.findViewById(R.id.stat_repairs),
            RepairRepository.getAll().size.toString(),
            getString(R.string.profile_stat_repairs)
        )
        bindStatCell(
            view.findViewById(R.id.stat_wishes),
            TagRepository.getRooms().size.toString(),
            getString(R.string.profile_stat_wishes)
        )
    }

    private fun bindStatCell(root: View, value: String, label: String) {
        root.findViewById<TextView>(R.id.tv_stat_value).text = value
        root.findViewById<TextView>(R.id.tv_stat_label).text = label
    }

    /**
     * 三张风险快览卡片：30 天内 / 90 天内 / 已过保修。
     * 点击后跳转并按对应档位筛选。
     */
    private fun renderRiskTiles(view: View) {
        // One snapshot feeds all three counts so they are computed from the same list.
        val devices = DeviceRepository.getAll()

        bindRiskTile(
            view.findViewById(R.id.tile_risk_30),
            count = WarrantyRiskStats.countWithin30(devices),
            label = getString(R.string.archive_risk_within_30_title),
            bucket = WarrantyRiskBucket.WITHIN_30
        )
        bindRiskTile(
            view.findViewById(R.id.tile_risk_90),
            count = WarrantyRiskStats.countWithin90(devices),
            label = getString(R.string.archive_risk_within_90_title),
            bucket = WarrantyRiskBucket.WITHIN_90
        )
        bindRiskTile(
            view.findViewById(R.id.tile_risk_expired),
            count = WarrantyRiskStats.countExpired(devices),
            label = getString(R.string.archive_risk_expired_title),
            bucket = WarrantyRiskBucket.EXPIRED
        )
    }

    private fun bindRiskTile(tileRoot: View, count: Int, label: String, bucket: WarrantyRiskBucket) {
        tileRoot.findViewById<TextView>(R.id.tv_tile_count).text = count.toString()
        tileRoot.findViewById<TextView>(R.id.tv_tile_label).text = label
        // The click listener is replaced on every render; the cast gives null and the click does
        // nothing when the host is not MainActivity.
        tileRoot.setOnClickListener {
            (activity as? MainActivity)?.navigateToCareWithWarrantyFilter(bucket)
        }
    }

    /** 刷新昵称与陪伴天数。 */
    private fun refreshHeader() {
        // Falls back to the default name resource while no nickname has been saved.
        val nickname = MMKVStore.getString(KEY_NICKNAME, getString(R.string.profile_header_name))
        tvNickname.text = nickname

        // 首次进入时记录时间戳，之后用差值算天数
        var firstLaunch = MMKVStore.getLong(KEY_FIRST_LAUNCH, 0L)
        // 0 means no timestamp has been stored yet, so the first call saves the current time and
        // the badge starts at day 1.
        if (firstLaunch == 0L) {
            firstLaunch = System.currentTimeMillis()
            MMKVStore.putLong(KEY_FIRST_LAUNCH, firstLaunch)
        }
        // Integer division drops partial days and +1 makes the first day count as 1; for example,
        // 36 hours elapsed is 129600000 / 86400000 = 1, so the badge shows 2.
        val days = ((System.currentTimeMillis() - firstLaunch) / (24L * 60 * 60 * 1000L)).toInt() + 1
        tvDaysBadge.text = getString(R.string.profile_header_days_fmt, days)
    }

    /** 四个快捷操作磁贴。 */
    private fun renderQuickEntries(view: View) {
        val llQuick = view.findViewById<LinearLayout>(R.id.ll_quick_hub)
        // Cleared first because the nickname dialog calls this again, and without clearing the
        // tiles would be added twice.
        llQuick.removeAllViews()
        addHubTile(
            container = llQuick,
            iconRes = R.drawable.ic_settings_gear,
            title = getString(R.string.profile_action_theme),
            sub = getString(R.string.profile_action_theme_sub),
            onClick = { showThemePicker() }
        )
        // The subtitle includes the current nickname, which is why saving a nickname rebuilds
        // these tiles.
        addHubTile(
            container = llQuick,
            iconRes = R.drawable.ic_edit,
            title = getString(R.string.profile_action_nickname),
            sub = getString(
                R.string.profile_action_nickname_sub,
                MMKVStore.getString(KEY_NICKNAME, getString(R.string.profile_header_name))
            ),
            onClick = { showNicknameDialog() }
        )
        addHubTile(
            container = llQuick,
            iconRes = R.drawable.ic_tab_settings,
            title = getString(R.string.profile_action_about),
            sub = getString(R.string.profile_action_about_sub),
            onClick = { startActivity(AboutAppActivity.intent(requireContext())) }
        )
        addHubTile(
            container = llQuick,
            iconRes = R.drawable.ic_tab_owner,
            title = getString(R.string.owner_title),
            sub = getString(R.string.owner_subtitle),
            onClick = { openOwnerPage() }
        )
    }

    private fun addHubTile(
        container: LinearLayout,
        iconRes: Int,
        title: String,
        sub: String,
        onClick: () -> Unit
    ) {
        // Inflating with the container supplies a parent for inflation, and the params are then
        // replaced so that each tile spans the full width and wraps its height.
        val tile = layoutInflater.inflate(R.layout.item_profile_hub_tile, container, false).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        tile.findViewById<ImageView>(R.id.iv_hub_icon).setImageDrawable(
            ContextCompat.getDrawable(requireContext(), iconRes)
        )
        tile.findViewById<TextView>(R.id.tv_hub_title).text = title
        tile.findViewById<TextView>(R.id.tv_hub_sub).text = sub
        tile.setOnClickListener { onClick() }
        container.addView(tile)
    }

    /** 三行协议入口（隐私 / 用户协议 / 联系客服）。 */
    private fun renderAgreementEntries(view: View) {
        val llAgreement = view.findViewById<LinearLayout>(R.id.ll_agreement_entries)
        // Cleared before adding, so that calling this again does not stack duplicate rows.
        llAgreement.removeAllViews()
        addRow(llAgreement, getString(R.string.privacy_policy_link),
            getString(R.string.webview_default_title), false) {
            WebViewActivity.start(
                requireContext(),
                AppConfig.PRIVACY_POLICY_URL,
                getString(R.string.privacy_policy_title)
            )
        }
        addRow(llAgreement, getString(R.string.user_agreement_link),
            getString(R.string.webview_default_title), false) {
            WebViewActivity.start(
                requireContext(),
                AppConfig.USER_AGREEMENT_URL,
                getString(R.string.user_agreement_title)
            )
        }
        addRow(llAgreement, getString(R.string.profile_action_contact),
            getString(R.string.profile_action_contact_sub), true) {
            try {
                // The mailto address is the same string shown as the row subtitle; if no app
                // handles ACTION_SENDTO, startActivity throws and the catch shows that address in
                // a toast instead.
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${getString(R.string.profile_action_contact_sub)}"))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(requireContext(), R.string.profile_action_contact_sub, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun addRow(container: LinearLayout, title: String, sub: String, isLast: Boolean, onClick: () -> Unit) {
        val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_profile_row, container, false)
        row.findViewById<TextView>(R.id.tv_row_title).text = title
        row.findViewById<TextView>(R.id.tv_row_sub).text = sub
        // Only the row passed with isLast true hides its divider; the contact row is the one that
        // does here.
        row.findViewById<View>(R.id.row_divider).visibility = if (isLast) View.GONE else View.VISIBLE
        row.setOnClickListener { onClick() }
        container.addView(row)
    }

    /** 换肤弹窗。 */
    private fun showThemePicker() {
        val themes = arrayOf(
            getString(R.string.theme_light),
            getString(R.string.theme_dark),
            getString(R.string.theme_system)
        )
        // Falls back to 0 when nothing is stored; the array order above must match the indices in
        // applyTheme's when, because the same index picks both the checked row and the night mode.
        val currentTheme = MMKVStore.getInt(KEY_THEME, 0)

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.profile_action_theme)
            .setSingleChoiceItems(themes, currentTheme) { dialog, which ->
                MMKVStore.putInt(KEY_THEME, which)
                // setDefaultNightMode applies to the whole app, and AppCompat recreates running
                // activities when the mode actually changes.
                applyTheme(which)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun applyTheme(which: Int) {
        val mode = when (which) {
            0 -> AppCompatDelegate.MODE_NIGHT_NO
            1 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // Any index other than 0 or 1 falls to follow-system, so 2 from the picker maps there.
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    /** 编辑昵称弹窗。 */
    private fun showNicknameDialog() {
        val ctx = requireContext()
        // Converts 16dp to pixels; at density 2.75 this gives 44 px of padding on each side.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val input = EditText(ctx).apply {
            hint = ctx.getString(R.string.space_nickname_default)
            inputType = InputType.TYPE_CLASS_TEXT
            setText(MMKVStore.getString(KEY_NICKNAME, ctx.getString(R.string.profile_header_name)))
            // Places the cursor after the prefilled nickname so typing appends to it.
            setSelection(text.length)
            setPadding(pad, pad, pad, pad)
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.profile_action_nickname)
            .setView(input)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val text = input.text.toString().trim()
                // A blank entry stores the default name, not an empty string, so the header never
                // shows an empty nickname.
                MMKVStore.putString(KEY_NICKNAME, if (text.isBlank()) ctx.getString(R.string.profile_header_name) else text)
                Toast.makeText(ctx, R.string.common_save, Toast.LENGTH_SHORT).show()
                refreshHeader()
                // Rebuilds the quick tiles so the nickname subtitle shows the new value.
                renderQuickEntries(requireView())
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun showClearDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_dialog_clear_title)
            .setMessage(R.string.settings_dialog_clear_message)
            .setPositiveButton(R.string.settings_action_clear) { _, _ ->
                DeviceRepository.clearAll()
                // Repairs are cleared alongside devices; only the device clear reaches the
                // observer, so the lambda below is invoked by hand.
                RepairRepository.clearAll()
                // Rooms are reset through TagRepository with a context rather than cleared like
                // the other two repositories.
                TagRepository.resetToDefaults(requireContext())
                // Repairs and rooms are not observed, so the grid is redrawn once all are cleared.
                deviceObserver()
                // The toast appears only after all three stores are reset and the grid and tiles
                // are redrawn.
                Toast.makeText(requireContext(), R.string.settings_toast_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
