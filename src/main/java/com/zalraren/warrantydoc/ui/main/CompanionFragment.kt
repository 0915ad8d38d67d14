/*
 * Shows the device list with search, room, category, warranty-status and remaining-days filters,
 * plus an inline add/edit form and an OCR helper that fills that form from invoice photos. All
 * filter values live in plain fields; each filter action updates them and then calls renderList,
 * which re-reads DeviceRepository and applies every filter at once. The form is one card reused
 * for both adding and editing: editingDevice decides whether submitForm calls update or add, and
 * formRoom/formCategory hold the form's chip selection apart from the list filters. Repository
 * observers registered in onViewCreated and removed in onDestroyView keep the list and chips in
 * step with data changes. Every lateinit view is assigned in bindViews, so any public entry point
 * called before onViewCreated would touch unassigned views.
 */
package com.zalraren.warrantydoc.ui.main

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.model.WarrantyRiskBucket
import com.zalraren.warrantydoc.data.model.WarrantyStatus
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.TagRepository
import com.zalraren.warrantydoc.util.InvoiceTextParser
import com.zalraren.warrantydoc.util.OcrTextRecognizer
import com.zalraren.warrantydoc.util.TabDecorBinding
import java.util.Calendar
import java.util.Locale

/**
 * 设备列表界面。
 *
 * 包含：搜索框 + 房间/品类/保修状态筛选 chip + 设备卡片列表 + 添加按钮，
 * 以及点「添加」或「编辑」后出现的内嵌表单面板。
 */
class CompanionFragment : Fragment() {

    // ── Views ─────────────────────────────────────────────────────────────
    private lateinit var scrollView: NestedScrollView

    // 主列表视图
    private lateinit var etSearch: EditText
    private lateinit var ivClearSearch: ImageView
    private lateinit var chipRoomAll: TextView
    private lateinit var chipCatAll: TextView
    private lateinit var roomChips: FlexboxLayout
    private lateinit var catChips: FlexboxLayout
    private lateinit var btnAddDevice: TextView
    private lateinit var fabAddDevice: FloatingActionButton
    private lateinit var chipStatusAll: TextView
    private lateinit var chipStatusActive: TextView
    private lateinit var chipStatusExpiring: TextView
    private lateinit var chipStatusExpired: TextView
    private var statusFilter: WarrantyStatus? = null   // null=全部
    private var bucketFilter: WarrantyRiskBucket? = null   // null=不按剩余天数；任一状态 chip 清除它

    // 表单面板
    private lateinit var cardForm: MaterialCardView
    private lateinit var tvFormTitle: TextView
    private lateinit var btnCollapse: TextView
    private lateinit var etName: EditText
    private lateinit var etBrand: EditText
    private lateinit var etModel: EditText
    private lateinit var etSerial: EditText
    private lateinit var layoutPurchaseDate: LinearLayout
    private lateinit var tvPurchaseDate: TextView
    private lateinit var layoutLastCareDate: LinearLayout
    private lateinit var tvLastCareDate: TextView
    private lateinit var etWarranty: EditText
    private lateinit var etPrice: EditText
    private lateinit var etNote: EditText
    private lateinit var etMoodNote: EditText
    private lateinit var btnOcrNote: TextView
    private lateinit var tvOcrHint: TextView
    private lateinit var btnCancel: TextView
    private lateinit var btnSave: TextView
    private lateinit var formRoomChips: FlexboxLayout
    private lateinit var formCatChips: FlexboxLayout

    // 设备列表
    private lateinit var rvDevices: RecyclerView
    private lateinit var cardEmpty: MaterialCardView
    private lateinit var tvDeviceCount: TextView

    // ── State ─────────────────────────────────────────────────────────────
    private lateinit var adapter: CompanionAdapter

    /**
     * Mirrors the search field and is written only by its TextWatcher. Whitespace-only text such
     * as "  " counts as blank in renderList, so it filters nothing, yet it still shows the clear
     * icon because it is not empty.
     */
    private var searchText = ""
    /**
     * Compared to Device.room by exact equality, so it must match a tag string character for
     * character.
     */
    private var roomFilter = ""          // "" = 全部
    private var categoryFilter = ""      // "" = 全部
    /**
     * When non-null, the form is editing this device: submitForm keeps its id and createdAt and
     * calls update instead of add. hideForm resets it to null.
     */
    private var editingDevice: Device? = null
    /**
     * The room picked inside the form, kept apart from roomFilter. If it is still empty at save
     * time, submitForm refuses to save.
     */
    private var formRoom = ""
    private var formCategory = ""

    /** 按房间筛选，并清除状态与分桶筛选 */
    fun applyRoomFilter(room: String) {
        roomFilter = room
        statusFilter = null
        bucketFilter = null
        // Restyle the status chips, then the room/category rows, then re-filter the list. The
        // category filter and search text are kept. Calling this before onViewCreated throws,
        // because the chips are still unassigned lateinit views.
        updateStatusChipSelection()
        renderFilterChips()
        renderList()
    }

    /** 按保修状态筛选，并清除房间与分桶筛选 */
    fun applyStatusFilter(status: WarrantyStatus?) {
        // Unlike tapping a status chip, this also clears the room filter; the category filter and
        // search text are kept. Passing null shows every status.
        statusFilter = status
        roomFilter = ""
        bucketFilter = null
        updateStatusChipSelection()
        renderFilterChips()
        renderList()
    }

    /**
     * 按保修剩余天数分桶筛选，清除其余筛选与搜索，列表即 [WarrantyRiskBucket.matches] 命中的设备，
     * 与 WarrantyRiskStats 的计数一致。
     */
    fun applyBucketFilter(bucket: WarrantyRiskBucket) {
        // Clearing the field runs the search watcher, which resets searchText and renders once
        // with the old filters before the assignments below take effect.
        etSearch.setText("")
        roomFilter = ""
        categoryFilter = ""
        statusFilter = null
        bucketFilter = bucket
        updateStatusChipSelection()
        renderFilterChips()
        renderList()
    }

    /**
     * 供外部调用：打开新设备表单。
     */
    fun openNewForm() {
        showForm(null)
        // Posting defers the scroll until after layout, so cardForm.top reflects the form that
        // showForm just made visible.
        scrollView.post { scrollView.smoothScrollTo(0, cardForm.top) }
    }

    /**
     * Held in fields so onDestroyView can pass unobserve the very same instances that
     * onViewCreated registered.
     */
    private val dataObserver: () -> Unit = { renderList() }
    /**
     * Both the list filter rows and the form rows are built from tags, so a tag change rebuilds
     * both.
     */
    private val tagObserver: () -> Unit = {
        renderFilterChips()
        renderFormChips()
    }

    /**
     * 图片选择器：从相册选一张图，进入 OCR 预览。
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) {
            // A null Uri means the picker closed without a choice, and nothing happens.
            startOcrFromUri(uri)
        }
    }

    /**
     * 拍照预览：拍一张照片，进入 OCR 预览。
     * TakePicturePreview 直接返回 Bitmap 预览。
     */
    private val takePreviewLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap: Bitmap? ->
        if (bitmap != null) {
            // A null Bitmap means no picture was taken, and nothing happens.
            startOcrFromBitmap(bitmap)
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_companion, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyStatusBarInset(view)
        TabDecorBinding.bindTabInset(
            this,
            view,
            R.drawable.bg_tab_companion,
            R.id.tab_promo_companion,
            R.drawable.img_tab_promo_companion,
            R.string.tab_promo_companion_title,
            R.string.tab_promo_companion_subtitle
        )

        // bindViews must run first because every setup step reads the lateinit views.
        // setupRecyclerView creates the adapter that renderList submits to, so it must run before
        // the first renderList.
        bindViews(view)
        setupRecyclerView()
        setupSearch()
        setupAddButton()
        setupFormButtons()
        setupOcr()
        setupDatePickers()
        renderFilterChips()
        renderFormChips()
        setupStatusChips()
        renderList()

        // Registered only after the first render; from here on, any repository change re-renders
        // the list and any tag change rebuilds the chip rows.
        DeviceRepository.observe(dataObserver)
        TagRepository.observe(tagObserver)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the repositories each time the fragment comes back to the foreground.
        renderList()
        renderFilterChips()
        renderFormChips()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering stops the callbacks from touching this view after it is gone. The shared
        // OCR recognizer is also closed along with the view.
        DeviceRepository.unobserve(dataObserver)
        TagRepository.unobserve(tagObserver)
        OcrTextRecognizer.close()
    }

    private fun applyStatusBarInset(root: View) {
        // Only the top padding is replaced, by the system-bar top inset; left, right and bottom
        // padding are kept. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val insetTop = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            v.setPadding(v.paddingLeft, insetTop, v.paddingRight, v.paddingBottom)
            insets
        }
        // Asks for a fresh inset dispatch so the listener also runs if the insets were already
        // delivered before it was set.
        ViewCompat.requestApplyInsets(root)
    }

    // ── Setup ─────────────────────────────────────────────────────────────

    private fun bindViews(root: View) {
        scrollView = root.findViewById(R.id.scroll_view)

        etSearch = root.findViewById(R.id.et_search)
        ivClearSearch = root.findViewById(R.id.iv_clear_search)
        chipRoomAll = root.findViewById(R.id.chip_room_all)
        chipCatAll = root.findViewById(R.id.chip_cat_all)
        roomChips = root.findViewById(R.id.room_chips)
        catChips = root.findViewById(R.id.category_chips)
        btnAddDevice = root.findViewById(R.id.btn_add_device)
        fabAddDevice = root.findViewById(R.id.fab_add_device)
        chipStatusAll = root.findViewById(R.id.chip_status_all)
        chipStatusActive = root.findViewById(R.id.chip_status_active)
        chipStatusExpiring = root.findViewById(R.id.chip_status_expiring)
        chipStatusExpired = root.findViewById(R.id.chip_status_expired)

        cardForm = root.findViewById(R.id.card_form)
        tvFormTitle = root.findViewById(R.id.tv_form_title)
        btnCollapse = root.findViewById(R.id.btn_collapse)
        etName = root.findViewById(R.id.et_name)
        etBrand = root.findViewById(R.id.et_brand)
        etModel = root.findViewById(R.id.et_model)
        etSerial = root.findViewById(R.id.et_serial)
        layoutPurchaseDate = root.findViewById(R.id.layout_purchase_date)
        tvPurchaseDate = root.findViewById(R.id.tv_purchase_date)
        layoutLastCareDate = root.findViewById(R.id.layout_lastcare_date)
        tvLastCareDate = root.findViewById(R.id.tv_lastcare_date)
        etWarranty = root.findViewById(R.id.et_warranty)
        etPrice = root.findViewById(R.id.et_price)
        etNote = root.findViewById(R.id.et_note)
        etMoodNote = root.findViewById(R.id.et_mood_note)
        btnOcrNote = root.findViewById(R.id.btn_ocr_note)
        tvOcrHint = root.findViewById(R.id.tv_ocr_hint)
        btnCancel = root.findViewById(R.id.btn_cancel)
        btnSave = root.findViewById(R.id.btn_save)
        formRoomChips = root.findViewById(R.id.form_room_chips)
        formCatChips = root.findViewById(R.id.form_cat_chips)

        rvDevices = root.findViewById(R.id.rv_devices)
        cardEmpty = root.findViewById(R.id.card_empty)
        tvDeviceCount = root.findViewById(R.id.tv_device_count)
    }

    private fun setupRecyclerView() {
        // The three lambdas send the adapter's callbacks to showForm, jumpToCare and
        // confirmDelete, in the order CompanionAdapter takes them.
        adapter = CompanionAdapter(
            { device -> showForm(device) },
            { device -> jumpToCare(device) },
            { device -> confirmDelete(device) }
        )
        rvDevices.layoutManager = LinearLayoutManager(requireContext())
        rvDevices.adapter = adapter

        // 滑动删除
        val swipeCallback = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT
        ) {
            // No drag directions are declared and onMove returns false, so rows can only be swiped
            // left, never reordered.
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // If no device is found at the swiped position, the handler returns without asking
                // for confirmation.
                val pos = viewHolder.bindingAdapterPosition
                val device = adapter.getDeviceAt(pos) ?: return
                confirmDelete(device)
                adapter.notifyItemChanged(pos) // 恢复被滑走的条目，删除由确认框决定
            }
        }
        ItemTouchHelper(swipeCallback).attachToRecyclerView(rvDevices)
    }

    /** 状态筛选 chip 点击 */
    private fun setupStatusChips() {
        // Each status chip sets statusFilter and clears the remaining-days bucket, but keeps the
        // room, category and search filters. applyStatusFilter, by contrast, also clears the room
        // filter.
        chipStatusAll.setOnClickListener {
            statusFilter = null
            bucketFilter = null
            updateStatusChipSelection()
            renderList()
        }
        chipStatusActive.setOnClickListener {
            statusFilter = WarrantyStatus.ACTIVE
            bucketFilter = null
            updateStatusChipSelection()
            renderList()
        }
        chipStatusExpiring.setOnClickListener {
            statusFilter = WarrantyStatus.EXPIRING_SOON
            bucketFilter = null
            updateStatusChipSelection()
            renderList()
        }
        chipStatusExpired.setOnClickListener {
            statusFilter = WarrantyStatus.EXPIRED
            bucketFilter = null
            updateStatusChipSelection()
            renderList()
        }
        // Sets the initial highlight from whatever statusFilter already holds.
        updateStatusChipSelection()
    }

    private fun updateStatusChipSelection() {
        // null, and any status without its own chip, highlights the "all" chip.
        val selected = when (statusFilter) {
            WarrantyStatus.ACTIVE -> chipStatusActive
            WarrantyStatus.EXPIRING_SOON -> chipStatusExpiring
            WarrantyStatus.EXPIRED -> chipStatusExpired
            else -> chipStatusAll
        }
        // Compared by identity, so exactly one of the four chips gets the selected background and
        // white text.
        listOf(chipStatusAll, chipStatusActive, chipStatusExpiring, chipStatusExpired).forEach { tv ->
            val isSelected = tv === selected
            tv.setBackgroundResource(if (isSelected) R.drawable.bg_chip_brand_selected else R.drawable.bg_chip_brand)
            tv.setTextColor(resources.getColor(if (isSelected) R.color.white else R.color.text_primary, null))
        }
    }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on every change, including the programmatic setText("") calls from the clear
            // icon and applyBucketFilter. The text is not trimmed; renderList matches it as a
            // case-insensitive substring.
            override fun afterTextChanged(s: Editable?) {
                searchText = s?.toString() ?: ""
                ivClearSearch.visibility = if (searchText.isNotEmpty()) View.VISIBLE else View.GONE
                renderList()
            }
        })
        ivClearSearch.setOnClickListener {
            // Clearing goes through setText so that the watcher resets searchText, hides the icon
            // and re-renders.
            etSearch.setText("")
        }
    }

    private fun setupAddButton() {
        // Both entry points open an empty form for a new device.
        fabAddDevice.setOnClickListener { showForm(null) }
        btnAddDevice.setOnClickListener { showForm(null) }
    }

    private fun setupFormButtons() {
        btnCollapse.setOnClickListener { hideForm() }
        btnCancel.setOnClickListener { hideForm() }
        btnSave.setOnClickListener { submitForm() }
    }

    /**
     * OCR 按钮：弹出"从相册选择" / "拍照预览"选项，识别文字后填入备注。
     */
    private fun setupOcr() {
        btnOcrNote.setOnClickListener {
            showOcrSourceDialog()
        }
    }

    /**
     * 弹出图片来源选择对话框。
     */
    private fun showOcrSourceDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.companion_ocr_pick_title)
            .setItems(
                arrayOf(
                    getString(R.string.companion_ocr_pick_gallery),
                    getString(R.string.companion_ocr_pick_camera)
                )
            ) { _, which ->
                when (which) {
                    // Index 0 is the gallery entry, matching the order of the array above; the
                    // picker is limited to images.
                    0 -> pickImageLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                    // TakePicturePreview takes no input, hence null.
                    1 -> takePreviewLauncher.launch(null)
                }
            }
            .show()
    }

    /**
     * 从 Uri 加载缩放后的 Bitmap 并弹出 OCR 预览对话框。
     */
    private fun startOcrFromUri(uri: Uri) {
        try {
            // Any exception while loading or scaling the image ends here with a failure toast, and
            // no preview dialog opens.
            val bitmap = OcrTextRecognizer.loadScaledBitmap(requireContext().contentResolver, uri)
            showOcrPreviewDialog(bitmap)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), R.string.companion_ocr_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 从拍照预览 Bitmap 弹出预览对话框。
     */
    private fun startOcrFromBitmap(bitmap: Bitmap) {
        showOcrPreviewDialog(bitmap)
    }

    /**
     * 显示 OCR 预览对话框；识别出的文字显示在可编辑 EditText 中，
     * 由用户确认（应用）后才填入备注字段。
     */
    private fun showOcrPreviewDialog(bitmap: Bitmap) {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_ocr_preview, null, false)
        val ivPreview = dialogView.findViewById<ImageView>(R.id.iv_ocr_preview)
        val pbOcr = dialogView.findViewById<ProgressBar>(R.id.pb_ocr)
        val tvStatus = dialogView.findViewById<TextView>(R.id.tv_ocr_status)
        val etResult = dialogView.findViewById<EditText>(R.id.et_ocr_result)

        ivPreview.setImageBitmap(bitmap)
        pbOcr.visibility = View.VISIBLE
        tvStatus.setText(R.string.companion_ocr_processing)
        // The result field stays disabled until recognition finishes, so the user cannot edit text
        // that may still be overwritten.
        etResult.isEnabled = false

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.companion_ocr_confirm_title)
            .setView(dialogView)
            .setNegativeButton(R.string.companion_form_action_cancel, null)
            .setPositiveButton(R.string.companion_ocr_apply, null)
            .create()
        dialog.show()
        // getButton returns a button only after show() has created it, so this must come after the
        // show call.
        val btnApply = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        btnApply.isEnabled = false

        OcrTextRecognizer.recognizeText(
            bitmap,
            { text ->
                if (!isAdded) return@recognizeText
                pbOcr.visibility = View.GONE
                etResult.isEnabled = true
                // A blank recognition leaves Apply disabled until text is typed into the editable
                // result field.
                if (text.isBlank()) {
                    tvStatus.setText(R.string.companion_ocr_empty)
                    btnApply.isEnabled = false
                    etResult.doAfterTextChanged { btnApply.isEnabled = !it.isNullOrBlank() }
                } else {
                    etResult.setText(text)
                    // The hint shows the character count of the recognized text; for example, 120
                    // recognized characters put 120 into the format.
                    tvStatus.text = getString(R.string.companion_ocr_hint, text.length)
                    btnApply.isEnabled = true
                }
            },
            { _ ->
                if (!isAdded) return@recognizeText
                // On failure the result field and Apply both stay disabled, so Cancel is the only
                // way out of the dialog.
                pbOcr.visibility = View.GONE
                tvStatus.setText(R.string.companion_ocr_failed)
                Toast.makeText(requireContext(), R.string.companion_ocr_failed, Toast.LENGTH_SHORT).show()
            }
        )

        btnApply.setOnClickListener {
            // The trimmed, possibly user-edited text is parsed. Blank text leaves the dialog open
            // and changes nothing.
            val text = etResult.text.toString().trim()
            if (text.isNotBlank()) {
                applyOcrResult(InvoiceTextParser.parse(text))
                dialog.dismiss()
            }
        }
    }

    /**
     * 将 OCR 识别结果填入表单字段；
     * 备注、序列号、购买日期、品牌、型号、保修期 — 解析到的信息分别填充。
     */
    private fun applyOcrResult(parsed: InvoiceTextParser.ParseResult) {
        // The note is always replaced with the parsed note, even if the user had typed one. The
        // structured fields below are filled only while they are still empty.
        etNote.setText(parsed.note)
        tvOcrHint.visibility = View.VISIBLE
        tvOcrHint.text = getString(R.string.companion_ocr_hint, parsed.note.length)

        // 自动填充解析到的结构化字段
        if (etSerial.text.isNullOrBlank() && parsed.serial.isNotBlank()) {
            etSerial.setText(parsed.serial)
        }
        // A purchase date already chosen in the picker is kept. A parsed date is shown in the
        // primary color, like a picked date.
        if (tvPurchaseDate.text.isNullOrBlank() && parsed.purchaseDate.isNotBlank()) {
            tvPurchaseDate.text = parsed.purchaseDate
            tvPurchaseDate.setTextColor(resources.getColor(R.color.text_primary, null))
        }
        if (etBrand.text.isNullOrBlank() && parsed.brand.isNotBlank()) {
            etBrand.setText(parsed.brand)
        }
        if (etModel.text.isNullOrBlank() && parsed.model.isNotBlank()) {
            etModel.setText(parsed.model)
        }
        // A parsed period of zero or less leaves the warranty field untouched.
        if (etWarranty.text.isNullOrBlank() && parsed.warrantyMonths > 0) {
            etWarranty.setText(parsed.warrantyMonths.toString())
        }

        // 提示用户解析到了哪些字段
        val parsedFields = mutableListOf<String>()
        if (parsed.serial.isNotBlank()) parsedFields += getString(R.string.companion_form_field_serial)
        if (parsed.purchaseDate.isNotBlank()) parsedFields += getString(R.string.companion_form_field_purchase_date)
        if (parsed.brand.isNotBlank()) parsedFields += getString(R.string.companion_form_field_brand)
        if (parsed.model.isNotBlank()) parsedFields += getString(R.string.companion_form_field_model)
        if (parsed.warrantyMonths > 0) parsedFields += getString(R.string.companion_form_field_warranty)
        val msg = if (parsedFields.isEmpty()) {
            getString(R.string.companion_ocr_parsed_none)
        } else {
            // Names are joined with the Chinese enumeration comma; for example, serial and brand
            // become two names separated by "、".
            getString(R.string.companion_ocr_parsed_fmt, parsedFields.joinToString("、"))
        }
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
    }

    private fun setupDatePickers() {
        layoutPurchaseDate.setOnClickListener { showDatePicker(isLastCare = false) }
        layoutLastCareDate.setOnClickListener { showDatePicker(isLastCare = true) }
    }

    private fun showDatePicker(isLastCare: Boolean) {
        // The picker opens at today's date, not at the date already shown in the field.
        val cal = Calendar.getInstance()
        DatePickerDialog(
            requireContext(),
            { _, year, month, day ->
                val dateStr = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day)
                if (isLastCare) {
                    tvLastCareDate.setText(dateStr)
                    tvLastCareDate.setTextColor(resources.getColor(R.color.text_primary, null))
                } else {
                    tvPurchaseDate.setText(dateStr)
                    tvPurchaseDate.setTextColor(resources.getColor(R.color.text_primary, null))
                }
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    // ── 表单显示 / 隐藏 ───────────────────────────────────────────────────

    private fun showForm(device: Device?) {
        editingDevice = device
        if (device == null) {
            tvFormTitle.text = getString(R.string.companion_form_title_new)
            // For a new device the form room and category start from the current list filters.
            // clearForm resets both to "", so they are assigned again after it.
            formRoom = roomFilter
            formCategory = categoryFilter
            clearForm()
            formRoom = roomFilter
            formCategory = categoryFilter
        } else {
            tvFormTitle.text = getString(R.string.companion_form_title_edit)
            // Clearing first resets the form chip selection before fillForm sets formRoom and
            // formCategory from the device.
            clearForm()
            fillForm(device)
        }
        // Must run after formRoom and formCategory are final so that the form chips highlight the
        // right tags; fillForm does not rebuild the chips itself.
        resetFormChips()
        cardForm.visibility = View.VISIBLE
        // Scrolls after layout so the newly visible card is in view.
        scrollView.post { scrollView.smoothScrollTo(0, cardForm.top) }
    }

    private fun hideForm() {
        cardForm.visibility = View.GONE
        // Dropping the edited device means the next save through a fresh form adds a new device.
        editingDevice = null
        clearForm()
    }

    /** 打开指定设备的编辑表单 */
    fun openEditForm(deviceId: String) {
        // An unknown id returns without opening the form.
        val device = DeviceRepository.findById(deviceId) ?: return
        showForm(device)
        // 等表单布局完成再滚动到可见区域
        scrollView.post {
            scrollView.smoothScrollTo(0, cardForm.top)
        }
    }

    private fun clearForm() {
        etName.setText("")
        etBrand.setText("")
        etModel.setText("")
        etSerial.setText("")
        tvPurchaseDate.setText("")
        // Empty date views are shown in the hint color; picking or filling a date switches them to
        // the primary color.
        tvPurchaseDate.setTextColor(resources.getColor(R.color.text_hint, null))
        tvLastCareDate.setText("")
        tvLastCareDate.setTextColor(resources.getColor(R.color.text_hint, null))
        etWarranty.setText("")
        etPrice.setText("")
        etNote.setText("")
        etMoodNote.setText("")
        formRoom = ""
        formCategory = ""
        resetFormChips()
    }

    private fun fillForm(device: Device) {
        etName.setText(device.name)
        etBrand.setText(device.brand)
        etModel.setText(device.model)
        etSerial.setText(device.serial)
        tvPurchaseDate.setText(device.purchaseDate)
        tvPurchaseDate.setTextColor(
            if (device.purchaseDate.isNotBlank()) resources.getColor(R.color.text_primary, null)
            else resources.getColor(R.color.text_hint, null)
        )
        tvLastCareDate.setText(device.lastCareDate)
        tvLastCareDate.setTextColor(
            if (device.lastCareDate.isNotBlank()) resources.getColor(R.color.text_primary, null)
            else resources.getColor(R.color.text_hint, null)
        )
        // Zero or negative months show an empty field, which submitForm turns back into 0.
        etWarranty.setText(if (device.warrantyMonths > 0) device.warrantyMonths.toString() else "")
        // A negative price means none was entered; submitForm stores -1.0 when the text does not
        // parse. For example, 1299.5 is shown as "1299.50", always with a dot, which is what
        // submitForm parses back whatever the default locale.
        etPrice.setText(if (device.price >= 0) String.format(Locale.ROOT, "%.2f", device.price) else "")
        etNote.setText(device.note)
        etMoodNote.setText(device.moodNote)
        // 选中 chip
        formRoom = device.room
        // The chips are not rebuilt here; showForm calls resetFormChips after fillForm.
        formCategory = device.category
    }

    private fun resetFormChips() {
        renderFormChips()
    }

    private fun submitForm() {
        // Checks run in order (name, then room, then category), and the first failure shows its
        // toast and stops the save. Only a missing name moves focus.
        val name = etName.text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(requireContext(), R.string.companion_toast_name_required, Toast.LENGTH_SHORT).show()
            etName.requestFocus()
            return
        }
        if (formRoom.isBlank()) {
            Toast.makeText(requireContext(), R.string.companion_toast_room_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (formCategory.isBlank()) {
            Toast.makeText(requireContext(), R.string.companion_toast_category_required, Toast.LENGTH_SHORT).show()
            return
        }

        // Both branches build the same fields from the form; only the edit branch carries over the
        // existing id and createdAt.
        val editing = editingDevice
        val device = if (editing != null) {
            Device(
                id = editing.id,
                name = name,
                brand = etBrand.text.toString().trim(),
                model = etModel.text.toString().trim(),
                serial = etSerial.text.toString().trim(),
                purchaseDate = tvPurchaseDate.text.toString().trim(),
                warrantyMonths = etWarranty.text.toString().toIntOrNull() ?: 0,
                room = formRoom,
                category = formCategory,
                price = etPrice.text.toString().toDoubleOrNull() ?: -1.0,
                note = etNote.text.toString().trim(),
                moodNote = etMoodNote.text.toString().trim(),
                lastCareDate = tvLastCareDate.text.toString().trim(),
                createdAt = editing.createdAt
            )
        } else {
            // 新设备的 id 与 createdAt 使用模型默认值
            Device(
                name = name,
                brand = etBrand.text.toString().trim(),
                model = etModel.text.toString().trim(),
                serial = etSerial.text.toString().trim(),
                purchaseDate = tvPurchaseDate.text.toString().trim(),
                warrantyMonths = etWarranty.text.toString().toIntOrNull() ?: 0,
                room = formRoom,
                category = formCategory,
                price = etPrice.text.toString().toDoubleOrNull() ?: -1.0,
                note = etNote.text.toString().trim(),
                moodNote = etMoodNote.text.toString().trim(),
                lastCareDate = tvLastCareDate.text.toString().trim()
            )
        }

        // Reads the same field as editing above, so this choice matches the way the device was
        // built.
        if (editingDevice != null) {
            DeviceRepository.update(device)
        } else {
            DeviceRepository.add(device)
        }

        Toast.makeText(requireContext(), R.string.companion_saved_toast, Toast.LENGTH_SHORT).show()
        // Hides and clears the form, then re-filters the list so the saved device appears under
        // the current filters.
        hideForm()
        renderList()
    }

    private fun confirmDelete(device: Device) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.companion_dialog_delete_title)
            .setMessage(getString(R.string.companion_dialog_delete_message_fmt, device.name))
            .setNegativeButton(R.string.companion_dialog_delete_cancel, null)
            .setPositiveButton(R.string.companion_dialog_delete_confirm) { _, _ ->
                DeviceRepository.delete(device.id)
                Toast.makeText(requireContext(), R.string.companion_deleted_toast, Toast.LENGTH_SHORT).show()
                renderList()
            }
            .show()
    }

    /** 通过 MainActivity 跳转并打开该设备的编辑表单 */
    private fun jumpToCare(device: Device) {
        (activity as? MainActivity)?.navigateToCompanionAndEdit(device.id)
        // The toast is shown even when the host activity is not a MainActivity and the safe cast
        // skips navigation.
        Toast.makeText(requireContext(), R.string.companion_jump_to_edit_toast, Toast.LENGTH_SHORT).show()
    }

    // ── 渲染 ──────────────────────────────────────────────────────────────

    private fun renderList() {
        val all = DeviceRepository.getAll()
        // All five filters must match. The search is case-insensitive and covers name, brand,
        // model, serial and mood note, but not the plain note.
        val filtered = all.filter { device ->
            val textMatch = searchText.isBlank() ||
                    listOf(device.name, device.brand, device.model, device.serial, device.moodNote)
                        .any { it.contains(searchText, ignoreCase = true) }
            val roomMatch = roomFilter.isBlank() || device.room == roomFilter
            val catMatch = categoryFilter.isBlank() || device.category == categoryFilter
            // warrantyStatus() is computed for each device on every render.
            val statusMatch = statusFilter == null || device.warrantyStatus() == statusFilter
            // With no bucket set, every device passes this check.
            val bucketMatch = bucketFilter?.matches(device) ?: true
            textMatch && roomMatch && catMatch && statusMatch && bucketMatch
        }
        adapter.submitList(filtered)

        val isEmpty = filtered.isEmpty()
        rvDevices.visibility = if (isEmpty) View.GONE else View.VISIBLE
        cardEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // The count shows the total number of devices, not the filtered number: with 10 devices
        // and 3 shown, the format receives 10.
        tvDeviceCount.text = getString(R.string.companion_section_count_fmt, all.size)

        // 有设备但筛选后无结果时显示不同的空状态文案
        if (isEmpty && all.isNotEmpty()) {
            // The empty-state texts are looked up by id on every render and skipped if the view is
            // gone.
            view?.findViewById<TextView>(R.id.tv_empty_title)?.text =
                getString(R.string.companion_filtered_empty_title)
            view?.findViewById<TextView>(R.id.tv_empty_desc)?.text =
                getString(R.string.companion_filtered_empty_desc)
        } else {
            view?.findViewById<TextView>(R.id.tv_empty_title)?.text =
                getString(R.string.companion_empty_title)
            view?.findViewById<TextView>(R.id.tv_empty_desc)?.text =
                getString(R.string.companion_empty_desc)
        }
    }

    /** 渲染主列表过滤栏的房间/品类 chip */
    private fun renderFilterChips() {
        // 房间 chip — 动态渲染
        renderDynamicChips(
            chipRow = roomChips,
            preserveFirst = chipRoomAll,
            tags = TagRepository.getRooms(),
            currentValue = roomFilter,
            onSelect = { room ->
                roomFilter = room
                renderFilterChips()
                renderList()
            }
        )
        // 「全部」chip 回调
        chipRoomAll.setOnClickListener {
            // Listeners on the "all" chips are set again on each render. Unlike the form chips,
            // tapping an already selected room keeps it selected instead of toggling it off. The
            // status and bucket filters are left as they are.
            roomFilter = ""
            renderFilterChips()
            renderList()
        }
        // 品类 chip — 动态渲染
        renderDynamicChips(
            chipRow = catChips,
            preserveFirst = chipCatAll,
            tags = TagRepository.getCategories(),
            currentValue = categoryFilter,
            onSelect = { cat ->
                categoryFilter = cat
                renderFilterChips()
                renderList()
            }
        )
        // Clearing the category filter leaves room, status, bucket and search untouched.
        chipCatAll.setOnClickListener {
            categoryFilter = ""
            renderFilterChips()
            renderList()
        }
    }

    /** 渲染表单内的房间/品类选择 chip */
    private fun renderFormChips() {
        // Form chips toggle: tapping the selected room or category sets it back to "", which
        // submitForm then rejects.
        renderFormChipGroup(
            chipRow = formRoomChips,
            tags = TagRepository.getRooms(),
            currentValue = formRoom,
            onSelect = { room ->
                formRoom = if (formRoom == room) "" else room
                renderFormChips()
            }
        )
        renderFormChipGroup(
            chipRow = formCatChips,
            tags = TagRepository.getCategories(),
            currentValue = formCategory,
            onSelect = { cat ->
                formCategory = if (formCategory == cat) "" else cat
                renderFormChips()
            }
        )
    }

    /**
     * 用单个 TextView 样式动态渲染 chip。
     * 保留第一个「全部」chip，然后追加动态 chip。
     */
    private fun renderDynamicChips(
        chipRow: FlexboxLayout,
        preserveFirst: TextView,
        tags: List<String>,
        currentValue: String,
        onSelect: (String) -> Unit
    ) {
        // 移除第一个之外的所有 view
        while (chipRow.childCount > 1) {
            // Removes index 1 repeatedly until only child 0 remains; this assumes the preserved
            // "all" chip is the row's first child.
            chipRow.removeViewAt(1)
        }

        // 更新保留 view 的高亮状态
        val sel = currentValue.isEmpty()
        // The "all" chip is highlighted exactly when the current value is empty.
        preserveFirst.setBackgroundResource(
            if (sel) R.drawable.bg_chip_brand_selected else R.drawable.bg_chip_brand
        )
        preserveFirst.setTextColor(
            resources.getColor(if (sel) R.color.white else R.color.text_primary, null)
        )

        // 追加动态 chip
        val inflater = LayoutInflater.from(requireContext())
        tags.forEach { tag ->
            val tv = inflater.inflate(R.layout.widget_filter_chip, chipRow, false) as TextView
            tv.text = tag
            // Exact match only. A filter value that is no longer among the tags highlights no
            // chip, not even "all", yet it still filters the list.
            val tagSelected = tag == currentValue
            tv.setBackgroundResource(
                if (tagSelected) R.drawable.bg_chip_brand_selected else R.drawable.bg_chip_brand
            )
            tv.setTextColor(
                resources.getColor(if (tagSelected) R.color.white else R.color.text_primary, null)
            )
            // Each chip captures its own tag for the callback.
            tv.setOnClickListener { onSelect(tag) }
            chipRow.addView(tv)
        }
    }

    /** 渲染表单内的单选 chip 组（动态版） */
    private fun renderFormChipGroup(
        chipRow: FlexboxLayout,
        tags: List<String>,
        currentValue: String,
        onSelect: (String) -> Unit
    ) {
        // 清空所有子 view
        chipRow.removeAllViews()

        // Form rows have no "all" chip, so they are rebuilt from scratch; an empty tag list leaves
        // the row empty.
        val inflater = LayoutInflater.from(requireContext())
        tags.forEach { tag ->
            val chip = inflater.inflate(R.layout.widget_filter_chip, chipRow, false) as TextView
            chip.text = tag
            val selected = tag == currentValue
            chip.setBackgroundResource(
                if (selected) R.drawable.bg_chip_brand_selected else R.drawable.bg_chip_brand
            )
            chip.setTextColor(
                resources.getColor(if (selected) R.color.white else R.color.text_primary, null)
            )
            // The callback decides the toggle and rebuilds both form rows.
            chip.setOnClickListener { onSelect(tag) }
            chipRow.addView(chip)
        }
    }
}
