/*
 * Lets the user attach photos to a device record, either taken with the camera into app-private
 * storage or picked from any content source and copied there, tagged with the spinner's device and
 * the radio group's type. A camera capture goes through pendingCameraFile, which is set before
 * launching, survives recreation through the saved-state bundle, and is cleared once the result is
 * saved or discarded. Both paths end in savePhoto, which adds a PhotoAttachment to
 * PhotoRepository. The repository's change callback then calls refresh, which pushes the full list
 * into PhotosAdapter. The adapter decodes downsampled thumbnails, and tapping a row opens the file
 * in an external viewer through FileProvider.
 */
package com.zalraren.warrantydoc.ui.tools

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.PhotoAttachment
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.PhotoRepository

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

// Photo evidence: capture with the system camera or pick from the gallery, saved per device and type.
class PhotoEvidenceFragment : Fragment() {
    private lateinit var spDevice: Spinner
    private lateinit var rgType: RadioGroup
    private lateinit var btnCapture: View
    private lateinit var btnPick: View
    private lateinit var tvEmpty: TextView
    private lateinit var rvPhotos: RecyclerView
    private lateinit var adapter: PhotosAdapter
    /** 相机返回时待保存的文件；TakePicture 成功回调后据此保存照片附件。随实例状态保存，重建后仍在 */
    private var pendingCameraFile: File? = null

    /**
     * Registered as a field initializer so the launcher exists before the fragment is started,
     * which the activity result API requires. The callback only reports success; the image is
     * whatever the camera wrote to the URI made for pendingCameraFile.
     */
    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
            val f = pendingCameraFile
            // A true result with a zero-length file is treated as failure, so no attachment is
            // created for an empty image.
            if (saved && f != null && f.exists() && f.length() > 0) {
                savePhoto(f.absolutePath)
            } else {
                // Only a missing or empty file is deleted here; the pending reference is cleared
                // in every failure case so the next capture starts fresh.
                f?.takeIf { !it.exists() || it.length() == 0L }?.delete()
                pendingCameraFile = null
            }
        }

    /**
     * A null URI means the picker was dismissed, so nothing is shown. Only the path of the
     * internal copy is stored, never the source URI.
     */
    private val pickLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri == null) return@registerForActivityResult
            val copied = copyUriToInternalStorage(uri)
            if (copied != null) savePhoto(copied.absolutePath)
            else Toast.makeText(requireContext(), R.string.photo_toast_pick_failed, Toast.LENGTH_SHORT).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the capture target when the fragment is recreated while the camera is open, so
        // the result callback still finds the file to save.
        savedInstanceState?.getString(KEY_PENDING_CAMERA_FILE)?.let { pendingCameraFile = File(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written when no capture is pending, so the restore in onCreate leaves the
        // field null.
        pendingCameraFile?.let { outState.putString(KEY_PENDING_CAMERA_FILE, it.absolutePath) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_tool_photo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.btn_back).setOnClickListener { parentFragmentManager.popBackStack() }
        view.findViewById<TextView>(R.id.tv_header_title)?.text = getString(R.string.photo_title)
        view.findViewById<TextView>(R.id.tv_header_subtitle)?.text = getString(R.string.photo_subtitle)
        spDevice = view.findViewById(R.id.sp_device)
        rgType = view.findViewById(R.id.rg_type)
        btnCapture = view.findViewById(R.id.btn_capture)
        btnPick = view.findViewById(R.id.btn_pick)
        rvPhotos = view.findViewById(R.id.rv_photos)
        tvEmpty = view.findViewById(R.id.tv_photos_empty)
        setupSpinner()
        rgType.check(R.id.rb_invoice)
        // Deleting goes straight to the repository; the row disappears when dataObserver triggers
        // refresh, not by editing the adapter here.
        adapter = PhotosAdapter(
            onClick = { openFullImage(it) },
            onDelete = { PhotoRepository.delete(it.id) }
        )
        rvPhotos.layoutManager = LinearLayoutManager(requireContext())
        rvPhotos.adapter = adapter
        // Registered only after the adapter exists, since refresh submits to it; onDestroyView
        // removes it because refresh touches views that are gone after that.
        PhotoRepository.observe(dataObserver)
        refresh()
        btnCapture.setOnClickListener { doCapture() }
        btnPick.setOnClickListener { pickLauncher.launch("image/*") }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PhotoRepository.unobserve(dataObserver)
    }

    /**
     * Kept as one stored lambda so observe and unobserve receive the same object; a fresh lambda
     * at either call would be a different instance.
     */
    private val dataObserver = { refresh() }

    private fun setupSpinner() {
        val items = DeviceRepository.getAll()
        // Position 0 is the "--" placeholder, so device i of getAll sits at spinner position i +
        // 1; savePhoto reverses this with idx - 1.
        val labels = mutableListOf("--")
        labels.addAll(items.map { it.name })
        spDevice.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, labels)
    }

    private fun doCapture() {
        val file = newPhotoFile()
        // FileProvider 授权名
        val authority = requireContext().packageName + ".fileprovider"
        val uri = try {
            FileProvider.getUriForFile(requireContext(), authority, file)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), R.string.photo_toast_capture_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // Recorded only after a URI was obtained, so the early return above leaves no stale
        // pending file; the catch below undoes it if the launch fails.
        pendingCameraFile = file
        try { takePictureLauncher.launch(uri) } catch (e: Exception) {
            pendingCameraFile = null
            Toast.makeText(requireContext(), R.string.photo_toast_capture_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun newPhotoFile(): File {
        // mkdirs creates filesDir/photos on first use and does nothing when it already exists.
        val dir = File(requireContext().filesDir, "photos").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(System.currentTimeMillis())
        return File(dir, "IMG_$stamp.jpg")
    }

    /** 将选到的外部图复制到内部目录，保证长期可读 */
    private fun copyUriToInternalStorage(src: Uri): File? {
        return try {
            val dst = newPhotoFile()
            // A null stream makes the elvis return null before any copy. Both streams are closed
            // by use even when the copy throws, and any exception ends as null through the catch.
            requireContext().contentResolver.openInputStream(src)?.use { ins ->
                dst.outputStream().use { out -> ins.copyTo(out) }
            } ?: return null
            // A copy that produced zero bytes counts as failure, which the pick callback turns
            // into a toast.
            if (dst.exists() && dst.length() > 0) dst else null
        } catch (_: Exception) { null }
    }

    /** 点缩略图查看原图 */
    private fun openFullImage(item: PhotoAttachment) {
        // item.uri is read as a file path here; the existence check covers photos whose file was
        // removed after saving.
        val f = File(item.uri)
        if (!f.exists()) {
            Toast.makeText(requireContext(), R.string.photo_toast_file_missing, Toast.LENGTH_SHORT).show()
            return
        }
        val authority = requireContext().packageName + ".fileprovider"
        val u = FileProvider.getUriForFile(requireContext(), authority, f)
        // The viewer gets a content URI from the same FileProvider authority used for capture, and
        // the read grant lets it open a file inside this app's private directory.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(u, "image/*")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try { startActivity(intent) } catch (e: Exception) {
            Toast.makeText(requireContext(), R.string.photo_toast_no_viewer, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Receives the path of a file already written under filesDir/photos, from either the camera
     * callback or the pick copy.
     */
    private fun savePhoto(uriOrPath: String) {
        val idx = spDevice.selectedItemPosition
        val devices = DeviceRepository.getAll()
        // idx 0 is the "--" entry and -1 means nothing is selected; both are refused, and the file
        // already written for the photo is removed so that none is left unreferenced.
        if (idx <= 0 || devices.isEmpty()) {
            File(uriOrPath).delete()
            pendingCameraFile = null
            Toast.makeText(requireContext(), R.string.photo_toast_no_device, Toast.LENGTH_SHORT).show()
            return
        }
        // With idx 2 and devices [A, B], position 2 shows label B and devices[1] is B. The list is
        // fetched again here, so this match holds only while getAll keeps the order it had when
        // setupSpinner ran.
        val selectedDevice = devices[idx - 1]
        // Any id other than the three known buttons, including -1 when nothing is checked, maps to
        // TYPE_OTHER.
        val type = when (rgType.checkedRadioButtonId) {
            R.id.rb_invoice -> PhotoAttachment.TYPE_INVOICE
            R.id.rb_nameplate -> PhotoAttachment.TYPE_NAMEPLATE
            R.id.rb_warranty -> PhotoAttachment.TYPE_WARRANTY
            else -> PhotoAttachment.TYPE_OTHER
        }
        PhotoRepository.add(PhotoAttachment(deviceId = selectedDevice.id, type = type, uri = uriOrPath))
        // Cleared after the add so a later recreation does not restore a file that is already
        // attached.
        pendingCameraFile = null
        Toast.makeText(requireContext(), R.string.photo_toast_saved, Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs once at view creation and again on every repository change.
     */
    private fun refresh() {
        val items = PhotoRepository.getAll()
        val empty = items.isEmpty()
        tvEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        rvPhotos.visibility = if (empty) View.GONE else View.VISIBLE
        // On an empty list the adapter keeps its previous items, but the RecyclerView is hidden so
        // they are not shown.
        if (!empty) adapter.submitList(items)
    }

    /**
     * Bundle key under which onSaveInstanceState stores the pending capture path and onCreate
     * reads it back.
     */
    private companion object { const val KEY_PENDING_CAMERA_FILE = "pending_camera_file" }

    // 缩略图支持 content:// 和 file://，使用 ContentResolver 打开流解码
    private class PhotosAdapter(
        private val onClick: (PhotoAttachment) -> Unit,
        private val onDelete: (PhotoAttachment) -> Unit
    ) : RecyclerView.Adapter<PhotosAdapter.VH>() {
        /**
         * Replaced wholesale by submitList; notifyDataSetChanged rebinds every visible row, so
         * each one decodes its thumbnail again.
         */
        private var items: List<PhotoAttachment> = emptyList()
        fun submitList(list: List<PhotoAttachment>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])

        override fun getItemCount(): Int = items.size

        /**
         * Used when no bitmap could be decoded: the app's photo icon, tinted with the primary
         * color and centered without cropping.
         */
        private fun showPhotoPlaceholder(iv: ImageView) {
            ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(iv.context.getColor(R.color.primary)))
            iv.setImageResource(R.drawable.ic_tool_photo)
            iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: PhotoAttachment) {
                val typeLabel = when (item.type) {
                    PhotoAttachment.TYPE_INVOICE -> itemView.context.getString(R.string.photo_type_invoice)
                    PhotoAttachment.TYPE_NAMEPLATE -> itemView.context.getString(R.string.photo_type_nameplate)
                    PhotoAttachment.TYPE_WARRANTY -> itemView.context.getString(R.string.photo_type_warranty)
                    else -> itemView.context.getString(R.string.photo_type_other)
                }
                itemView.findViewById<TextView>(R.id.tv_type).text = typeLabel
                val device = DeviceRepository.findById(item.deviceId)
                // A device no longer found by id gives null, shown as a dash.
                itemView.findViewById<TextView>(R.id.tv_device).text = device?.name ?: "—"
                itemView.findViewById<TextView>(R.id.tv_date).text = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(item.createdAt)
                itemView.findViewById<TextView>(R.id.btn_delete).setOnClickListener { onDelete(item) }
                val ivThumb = itemView.findViewById<ImageView>(R.id.iv_thumb)
                // 优先按绝对路径读取，取不到时兜底走 ContentResolver 流
                val uriStr = item.uri.trim()
                // Text starting with "/", and any text without a content: or file: prefix, is read
                // as a file; only those two prefixes go straight to the stream branch.
                val file = when {
                    uriStr.startsWith("/") -> File(uriStr)
                    uriStr.startsWith("content:") || uriStr.startsWith("file:") -> null
                    else -> File(uriStr)
                }
                // A missing or empty file also falls through to the ContentResolver branch, where
                // any failure is caught and ends in the placeholder.
                val f = file?.takeIf { it.exists() && it.length() > 0L }
                val bmp = if (f != null) {
                    try {
                        // 缩略图按 item.uri 指向的原始文件降采样解码
                        val rawBounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFile(f.absolutePath, rawBounds)
                        var sample = 1
                        // Doubles the sample until both sides fit in 320 pixels. For a 4000 by
                        // 3000 image it goes 1, 2, 4, 8, 16, giving roughly 250 by 187.
                        while (rawBounds.outWidth / sample > 320 || rawBounds.outHeight / sample > 320) sample *= 2
                        BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
                    } catch (_: Exception) { null }
                } else {
                    // content:// 兜底：流解码
                    try {
                        val uri = Uri.parse(uriStr)
                        // If openInputStream returns null the use block never runs and bmp stays
                        // null.
                        itemView.context.contentResolver.openInputStream(uri)?.use { stream ->
                            // 先写入 cacheDir 读取尺寸，再按比例解码
                            val cacheFile = File(itemView.context.cacheDir, "thumb_${item.id}.jpg")
                            cacheFile.outputStream().use { out -> stream.copyTo(out) }
                            val rawBounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeFile(cacheFile.absolutePath, rawBounds)
                            var sample = 1
                            while (rawBounds.outWidth / sample > 320 || rawBounds.outHeight / sample > 320) sample *= 2
                            BitmapFactory.decodeFile(cacheFile.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
                        }
                    } catch (_: Exception) { null }
                }
                if (bmp != null) {
                    // Clears the tint that showPhotoPlaceholder may have left on this recycled
                    // view; otherwise the photo would be drawn through the primary color.
                    ImageViewCompat.setImageTintList(ivThumb, null)
                    ivThumb.setImageBitmap(bmp)
                    ivThumb.scaleType = ImageView.ScaleType.CENTER_CROP
                } else {
                    showPhotoPlaceholder(ivThumb)
                }
                // The whole row opens the full image, while the delete button has its own listener
                // set above.
                itemView.setOnClickListener { onClick(item) }
            }
        }
    }
}
