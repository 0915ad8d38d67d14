/*
 * Drives an owner settings screen built on one inflated layout. It edits two tag dictionaries,
 * rooms and categories, shown as closeable chips, and shows a four-number stat strip drawn from
 * DeviceRepository and RepairRepository. It also shows login state and lets the user export or
 * copy text to the clipboard or wipe all data. onViewCreated binds every lateinit view first, then
 * wires listeners, renders the chips and registers observers on the three repositories;
 * onDestroyView removes those same observers. onResume redraws chips, stats and account state so
 * they track changes made while the screen was hidden.
 */
package com.zalraren.warrantydoc.ui.main

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.flexbox.FlexboxLayout
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.WarrantyStatus
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import com.zalraren.warrantydoc.data.repo.TagRepository
import com.zalraren.warrantydoc.data.repo.UserRepository
import com.zalraren.warrantydoc.ui.about.AboutAppActivity
import com.zalraren.warrantydoc.ui.login.LoginActivity
import com.zalraren.warrantydoc.util.TabDecorBinding
import com.zalraren.warrantydoc.util.TextExporter
import com.zalraren.warrantydoc.util.UserPrefs

import kotlinx.coroutines.launch

class OwnerFragment : Fragment() {

    /**
     * All views are lateinit and assigned only in bindViews; reading one earlier throws
     * UninitializedPropertyAccessException, which is why several refresh methods check
     * isInitialized first.
     */
    private lateinit var flexRooms: FlexboxLayout
    private lateinit var flexCategories: FlexboxLayout
    private lateinit var etRoomInput: EditText
    private lateinit var etCategoryInput: EditText
    private lateinit var btnRoomAdd: TextView
    private lateinit var btnCategoryAdd: TextView
    private lateinit var btnExport: TextView
    private lateinit var btnCopy: TextView
    private lateinit var btnClear: TextView
    private lateinit var tvExportPreview: TextView
    private lateinit var tvAboutAppName: TextView
    private lateinit var tvAboutVersion: TextView
    private lateinit var tvAboutTagline: TextView

    private lateinit var tvAccountState: TextView
    private lateinit var tvAccountPhone: TextView
    private lateinit var btnAccountLogin: TextView
    private lateinit var btnAccountLogout: TextView

    private lateinit var tvOwnerStatDevices: TextView
    private lateinit var tvOwnerStatCareLogs: TextView
    private lateinit var tvOwnerStatRooms: TextView
    private lateinit var tvOwnerStatExpiring: TextView

    private lateinit var segRooms: TextView
    private lateinit var segCategories: TextView
    private lateinit var panelRooms: View
    private lateinit var panelCategories: View
    private lateinit var tvOwnerTagHint: TextView
    private lateinit var btnRestoreDictionary: TextView

    /**
     * Kept as a property so the same function instance goes to observe in onViewCreated and to
     * unobserve in onDestroyView. A tag change redraws both chip rows and the stat strip.
     */
    private val tagObserver: () -> Unit = { renderRoomChips(); renderCategoryChips(); refreshStatStrip() }
    /**
     * One instance is shared by DeviceRepository and RepairRepository; data changes only touch the
     * stat strip, not the chips.
     */
    private val dataObserver: () -> Unit = { refreshStatStrip() }

    /**
     * Registered in a property initializer, so registration happens while the fragment is
     * constructed, before it reaches STARTED as the Activity Result API requires. Only RESULT_OK
     * triggers a refresh here; a cancelled login leaves the labels until the next onResume.
     */
    private val loginLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res: ActivityResult ->
        if (res.resultCode == Activity.RESULT_OK) {
            refreshAccountState()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_owner, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Insets are applied before the tab decoration and view binding; the listener only adjusts
        // the root's top padding.
        applyStatusBarInset(view)
        TabDecorBinding.bindTabInset(
            this, view,
            R.drawable.bg_tab_owner,
            R.id.tab_promo_owner,
            R.drawable.img_tab_promo_owner,
            R.string.tab_promo_owner_title,
            R.string.tab_promo_owner_subtitle
        )
        // Must run before every later call here, since bindAbout, the setup methods and the
        // renderers all read lateinit fields that only this assigns.
        bindViews(view)
        bindAbout(view)
        setupAccount()
        setupAddButtons()
        setupDataButtons()
        // Also selects the rooms panel as the starting state.
        setupDictionarySegments()
        renderRoomChips(); renderCategoryChips()
        // Observers are registered after the first chip render, and refreshStatStrip then fills
        // the numbers once without waiting for a repository change.
        TagRepository.observe(tagObserver)
        DeviceRepository.observe(dataObserver)
        RepairRepository.observe(dataObserver)
        refreshStatStrip()
    }

    override fun onResume() {
        super.onResume()
        // The guards keep onResume from touching views that bindViews has not assigned. Login
        // state is re-read because it can change on other screens.
        if (::tvAccountState.isInitialized) refreshAccountState()
        if (::flexRooms.isInitialized) { renderRoomChips(); renderCategoryChips(); refreshStatStrip() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without these calls the repositories would keep invoking lambdas that write into views
        // from a destroyed hierarchy; the lateinit fields still point at those old views.
        TagRepository.unobserve(tagObserver)
        DeviceRepository.unobserve(dataObserver)
        RepairRepository.unobserve(dataObserver)
    }

    private fun applyStatusBarInset(root: View) {
        // Each inset dispatch replaces only the top padding with the system bar height, e.g. a 24
        // px status bar gives 24 px top padding, and left, right and bottom keep their layout
        // values. Returning the insets unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            insets
        }
        // Forces a new inset pass so the listener runs even if insets were already dispatched
        // before it was set.
        ViewCompat.requestApplyInsets(root)
    }

    private fun bindViews(v: View) {
        flexRooms = v.findViewById(R.id.flex_rooms)
        flexCategories = v.findViewById(R.id.flex_categories)
        etRoomInput = v.findViewById(R.id.et_room_input)
        etCategoryInput = v.findViewById(R.id.et_category_input)
        btnRoomAdd = v.findViewById(R.id.btn_room_add)
        btnCategoryAdd = v.findViewById(R.id.btn_category_add)
        btnExport = v.findViewById(R.id.btn_export)
        // This second export button is optional in the layout (safe call) and is not kept in a
        // field; it shares doExport with btnExport.
        v.findViewById<View>(R.id.btn_export_top)?.setOnClickListener { doExport() }
        btnCopy = v.findViewById(R.id.btn_copy)
        btnClear = v.findViewById(R.id.btn_clear)
        tvExportPreview = v.findViewById(R.id.tv_export_preview)
        tvAboutAppName = v.findViewById(R.id.tv_about_app_name)
        tvAboutVersion = v.findViewById(R.id.tv_about_version)
        tvAboutTagline = v.findViewById(R.id.tv_about_tagline)
        tvAccountState = v.findViewById(R.id.tv_account_state)
        tvAccountPhone = v.findViewById(R.id.tv_account_phone)
        btnAccountLogin = v.findViewById(R.id.btn_account_login)
        btnAccountLogout = v.findViewById(R.id.btn_account_logout)
        // The four tiles reuse one layout with the same tv_metric_value and tv_metric_label ids,
        // so each lookup is scoped to its tile instead of the root.
        val devTile = v.findViewById<View>(R.id.tile_stat_devices)
        val repairTile = v.findViewById<View>(R.id.tile_stat_repairs)
        val roomTile = v.findViewById<View>(R.id.tile_stat_rooms)
        val expTile = v.findViewById<View>(R.id.tile_stat_expiring)
        tvOwnerStatDevices = devTile.findViewById(R.id.tv_metric_value)
        tvOwnerStatCareLogs = repairTile.findViewById(R.id.tv_metric_value)
        tvOwnerStatRooms = roomTile.findViewById(R.id.tv_metric_value)
        tvOwnerStatExpiring = expTile.findViewById(R.id.tv_metric_value)
        devTile.findViewById<TextView>(R.id.tv_metric_label).setText(R.string.owner_stat_devices)
        repairTile.findViewById<TextView>(R.id.tv_metric_label).setText(R.string.owner_stat_care_logs)
        roomTile.findViewById<TextView>(R.id.tv_metric_label).setText(R.string.owner_stat_rooms)
        expTile.findViewById<TextView>(R.id.tv_metric_label).setText(R.string.owner_stat_expiring)
        segRooms = v.findViewById(R.id.seg_rooms)
        segCategories = v.findViewById(R.id.seg_categories)
        panelRooms = v.findViewById(R.id.panel_rooms)
        panelCategories = v.findViewById(R.id.panel_categories)
        tvOwnerTagHint = v.findViewById(R.id.tv_owner_tag_hint)
        btnRestoreDictionary = v.findViewById(R.id.btn_restore_dictionary)
    }

    private fun setupDictionarySegments() {
        showDictionaryPanel(true)
        segRooms.setOnClickListener { showDictionaryPanel(true) }
        segCategories.setOnClickListener { showDictionaryPanel(false) }
        btnRestoreDictionary.setOnClickListener { confirmRestoreDictionary() }
    }

    /**
     * Exactly one panel is visible at a time; the selected segment gets the selected background
     * and white text, the other gets the unselected style, and the hint text follows the choice.
     */
    private fun showDictionaryPanel(showRooms: Boolean) {
        panelRooms.visibility = if (showRooms) View.VISIBLE else View.GONE
        panelCategories.visibility = if (showRooms) View.GONE else View.VISIBLE
        if (showRooms) {
            segRooms.setBackgroundResource(R.drawable.bg_owner_segment_selected)
            segRooms.setTextColor(requireContext().getColor(R.color.white))
            segCategories.setBackgroundResource(R.drawable.bg_owner_segment_unselected)
            segCategories.setTextColor(requireContext().getColor(R.color.text_secondary))
            tvOwnerTagHint.setText(R.string.owner_dictionary_hint_rooms)
        } else {
            segCategories.setBackgroundResource(R.drawable.bg_owner_segment_selected)
            segCategories.setTextColor(requireContext().getColor(R.color.white))
            segRooms.setBackgroundResource(R.drawable.bg_owner_segment_unselected)
            segRooms.setTextColor(requireContext().getColor(R.color.text_secondary))
            tvOwnerTagHint.setText(R.string.owner_dictionary_hint_categories)
        }
    }

    /**
     * Nothing changes unless the positive button is pressed; the negative button only closes the
     * dialog.
     */
    private fun confirmRestoreDictionary() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.owner_dialog_restore_dictionary_title)
            .setMessage(R.string.owner_dialog_restore_dictionary_message)
            .setPositiveButton(R.string.owner_dialog_restore_confirm) { _, _ ->
                TagRepository.resetToDefaults(requireContext())
                Toast.makeText(requireContext(), R.string.owner_toast_dictionary_restored, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.owner_action_clear_cancel, null)
            .show()
    }

    /**
     * Returns early because tagObserver and dataObserver can call this when bindViews has not run.
     */
    private fun refreshStatStrip() {
        if (!::tvOwnerStatDevices.isInitialized) return
        val items = DeviceRepository.getAll()
        tvOwnerStatDevices.text = items.size.toString()
        tvOwnerStatCareLogs.text = RepairRepository.getAll().size.toString()
        // Counts distinct non-blank room names across devices, not dictionary entries; rooms
        // "Kitchen", "", "Kitchen", "Hall" give 2. String distinct is case-sensitive, so "hall"
        // and "Hall" count twice.
        tvOwnerStatRooms.text = items.map { it.room }.filter { it.isNotBlank() }.distinct().size.toString()
        // Only devices whose warrantyStatus() is exactly EXPIRING_SOON are counted.
        tvOwnerStatExpiring.text = items.count { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }.toString()
    }

    private fun bindAbout(v: View) {
        tvAboutAppName.text = getString(R.string.app_name)
        tvAboutVersion.text = getString(R.string.owner_about_version_fmt, appVersionName())
        tvAboutTagline.text = getString(R.string.owner_about_tagline)
        v.findViewById<View>(R.id.card_about)?.setOnClickListener {
            startActivity(AboutAppActivity.intent(requireContext()))
        }
    }

    /**
     * The elvis applies to the whole try expression, so both a missing package and a null
     * versionName yield "1.0".
     */
    private fun appVersionName(): String {
        return try {
            requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName
        } catch (_: PackageManager.NameNotFoundException) {
            "1.0"
        } ?: "1.0"
    }

    private fun setupAddButtons() {
        btnRoomAdd.setOnClickListener { handleAddRoom() }
        // Only DONE and GO submit; returning true consumes the action, and any other action
        // returns false so the default editor handling still runs.
        etRoomInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                handleAddRoom(); true
            } else false
        }
        btnCategoryAdd.setOnClickListener { handleAddCategory() }
        etCategoryInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                handleAddCategory(); true
            } else false
        }
    }

    private fun handleAddRoom() {
        // Input is trimmed first, so text that is only whitespace is rejected as empty.
        val name = etRoomInput.text?.toString()?.trim().orEmpty()
        if (name.isEmpty()) {
            Toast.makeText(requireContext(), R.string.owner_toast_empty_input, Toast.LENGTH_SHORT).show()
            return
        }
        // A false result is treated as a duplicate; the text stays in the field so the user can
        // edit it. What counts as a duplicate is decided by TagRepository.
        if (TagRepository.addRoom(name)) {
            etRoomInput.setText("")
            hideKeyboard(etRoomInput)
            Toast.makeText(requireContext(), R.string.owner_toast_room_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), R.string.owner_toast_room_duplicate, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleAddCategory() {
        val name = etCategoryInput.text?.toString()?.trim().orEmpty()
        if (name.isEmpty()) {
            Toast.makeText(requireContext(), R.string.owner_toast_empty_input, Toast.LENGTH_SHORT).show()
            return
        }
        // Same flow as handleAddRoom, but the success and duplicate toasts use the role strings.
        if (TagRepository.addCategory(name)) {
            etCategoryInput.setText("")
            hideKeyboard(etCategoryInput)
            Toast.makeText(requireContext(), R.string.owner_toast_role_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), R.string.owner_toast_role_duplicate, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupDataButtons() {
        btnExport.setOnClickListener { doExport() }
        btnCopy.setOnClickListener { doCopy() }
        btnClear.setOnClickListener { confirmClearAll() }
    }

    private fun setupAccount() {
        btnAccountLogin.setOnClickListener {
            // Launched through loginLauncher so the result returns to its callback, which
            // refreshes the labels on RESULT_OK.
            loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
        }
        btnAccountLogout.setOnClickListener { confirmLogout() }
        refreshAccountState()
    }

    /**
     * When logged in the phone is shown masked and only logout is visible; otherwise a login
     * prompt is shown and only the login button is visible, so exactly one of the two buttons is
     * shown.
     */
    private fun refreshAccountState() {
        if (!::tvAccountState.isInitialized) return
        val logged = UserPrefs.isLoggedIn()
        if (logged) {
            tvAccountState.text = getString(R.string.owner_account_logged_in)
            tvAccountPhone.text = UserPrefs.maskPhone(UserPrefs.getUserPhone())
        } else {
            tvAccountState.text = getString(R.string.owner_account_not_logged_in)
            tvAccountPhone.text = getString(R.string.owner_account_tap_to_login)
        }
        btnAccountLogin.visibility = if (logged) View.GONE else View.VISIBLE
        btnAccountLogout.visibility = if (logged) View.VISIBLE else View.GONE
    }

    private fun confirmLogout() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.owner_account_logout_title)
            .setMessage(R.string.owner_account_logout_message)
            .setPositiveButton(R.string.owner_account_logout_confirm) { _, _ ->
                performLogout()
            }
            .setNegativeButton(R.string.owner_account_logout_cancel, null)
            .show()
    }

    private fun performLogout() {
        // The context is captured before the coroutine starts, and the toast uses it instead of
        // requireContext, which could throw if the fragment detaches while logout is suspended.
        // lifecycleScope belongs to the fragment, so the coroutine is cancelled when the fragment
        // is destroyed.
        val ctx = context ?: return
        lifecycleScope.launch {
            UserRepository.instance.logout()
            refreshAccountState()
            Toast.makeText(ctx, R.string.owner_toast_logged_out, Toast.LENGTH_SHORT).show()
        }
    }

    private fun doExport() {
        // Export and copy run the same steps: build the text, put it on the clipboard and show it
        // in the preview. Only the toast differs.
        val text = TextExporter.export()
        copyToClipboard(text)
        tvExportPreview.text = text
        // The preview text switches to the primary color once real export text replaces its
        // initial content.
        tvExportPreview.setTextColor(requireContext().getColor(R.color.text_primary))
        Toast.makeText(requireContext(), R.string.owner_toast_exported, Toast.LENGTH_SHORT).show()
    }

    private fun doCopy() {
        val text = TextExporter.export()
        copyToClipboard(text)
        tvExportPreview.text = text
        tvExportPreview.setTextColor(requireContext().getColor(R.color.text_primary))
        Toast.makeText(requireContext(), R.string.owner_toast_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * On confirm, devices and repairs are cleared and the tag dictionaries reset to defaults, in
     * that order; cancel changes nothing.
     */
    private fun confirmClearAll() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.owner_dialog_clear_title)
            .setMessage(R.string.owner_dialog_clear_message)
            .setPositiveButton(R.string.owner_action_clear_confirm) { _, _ ->
                DeviceRepository.clearAll()
                RepairRepository.clearAll()
                TagRepository.resetToDefaults(requireContext())
                Toast.makeText(requireContext(), R.string.owner_toast_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.owner_action_clear_cancel, null)
            .show()
    }

    /**
     * The index passed to isDefault and onRemove is the chip's position in the list that getRooms
     * returned for this render.
     */
    private fun renderRoomChips() {
        renderChips(
            container = flexRooms,
            items = TagRepository.getRooms(),
            isDefault = { idx -> TagRepository.isDefaultRoom(idx) },
            onRemove = { idx -> TagRepository.removeRoom(idx) }
        )
    }

    private fun renderCategoryChips() {
        renderChips(
            container = flexCategories,
            items = TagRepository.getCategories(),
            isDefault = { idx -> TagRepository.isDefaultCategory(idx) },
            onRemove = { idx -> TagRepository.removeCategory(idx) }
        )
    }

    private fun renderChips(
        container: FlexboxLayout,
        items: List<String>,
        isDefault: (Int) -> Boolean,
        onRemove: (Int) -> Unit
    ) {
        // Each render removes every chip and inflates a new one per item, so the container always
        // mirrors the list it was given.
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        items.forEachIndexed { idx, name ->
            val chipView = inflater.inflate(R.layout.widget_closeable_chip, container, false)
            val tvName = chipView.findViewById<TextView>(R.id.tv_chip_name)
            val ivClose = chipView.findViewById<ImageView>(R.id.iv_chip_close)

            tvName.text = name

            // Default entries get a dimmed close icon that is not clickable or focusable and has
            // no listener, so they cannot be removed from the screen. Both branches set alpha and
            // flags explicitly.
            if (isDefault(idx)) {
                ivClose.alpha = 0.3f
                ivClose.isClickable = false
                ivClose.isFocusable = false
            } else {
                ivClose.alpha = 1.0f
                ivClose.isClickable = true
                ivClose.isFocusable = true
                // The listener captures idx from this render; a later removal depends on
                // tagObserver re-rendering so indices match the new list.
                ivClose.setOnClickListener { onRemove(idx) }
            }

            container.addView(chipView)
        }
    }

    private fun copyToClipboard(text: String) {
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is plain text with the description label "warranty_export" and replaces the
        // current primary clip.
        cm.setPrimaryClip(ClipData.newPlainText("warranty_export", text))
    }

    private fun hideKeyboard(target: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden through the input field's window token; flag 0 requests no
        // special hide behavior.
        imm.hideSoftInputFromWindow(target.windowToken, 0)
    }
}
