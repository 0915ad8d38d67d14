/*
 * Looks up troubleshooting steps in a bundled JSON knowledge base using the typed category and the
 * checked symptom, shows them as numbered rows, and can save them as a memo. onViewCreated binds
 * the views, and lookup fills currentSteps and currentCategory before rendering. saveAsMemo only
 * reads those two fields, so its text reflects the most recent lookup.
 */
package com.zalraren.warrantydoc.ui.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.MemoNote
import com.zalraren.warrantydoc.data.repo.MemoRepository
import org.json.JSONObject

/**
 * 故障排查。
 *
 * 使用说明：
 * - 输入产品分类 + 选择症状 → 查询本地知识库（R.raw.troubleshoot_kb）。
 * - 结果以分步骤形式展示，可一键保存到备忘录。
 */
class TroubleshootFragment : Fragment() {

    private lateinit var etCategory: EditText
    private lateinit var rgSymptom: RadioGroup
    private lateinit var btnLookup: View
    private lateinit var btnSaveMemo: View
    private lateinit var resultCard: View
    private lateinit var resultContainer: LinearLayout

    /**
     * Holds either the steps that were found or a single placeholder message, so it is never empty
     * after a lookup.
     */
    private var currentSteps: List<String> = emptyList()
    /** The category [currentSteps] were looked up for; the memo is labelled with it. */
    private var currentCategory = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_tool_troubleshoot, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        view.findViewById<TextView?>(R.id.tv_header_title)?.text = getString(R.string.trouble_title)
        view.findViewById<TextView?>(R.id.tv_header_subtitle)?.text = getString(R.string.trouble_subtitle)

        etCategory = view.findViewById(R.id.et_category)
        rgSymptom = view.findViewById(R.id.rg_symptom)
        btnLookup = view.findViewById(R.id.btn_lookup)
        btnSaveMemo = view.findViewById(R.id.btn_save_memo)
        resultCard = view.findViewById(R.id.result_card)
        resultContainer = view.findViewById(R.id.result_container)

        // The card stays hidden until the first lookup fills it.
        resultCard.visibility = View.GONE

        btnLookup.setOnClickListener { lookup() }
        btnSaveMemo.setOnClickListener { saveAsMemo() }
    }

    private fun lookup() {
        // Trimmed because the category is used as an exact, case-sensitive JSON key, and
        // surrounding spaces would miss it.
        val category = etCategory.text.toString().trim()
        if (category.isBlank()) {
            Toast.makeText(requireContext(), R.string.trouble_toast_input_required, Toast.LENGTH_SHORT).show()
            return
        }

        val checkedId = rgSymptom.checkedRadioButtonId
        // NO_ID is RadioGroup's value when no button is checked.
        if (checkedId == View.NO_ID) {
            Toast.makeText(requireContext(), R.string.trouble_toast_input_required, Toast.LENGTH_SHORT).show()
            return
        }

        // Any checked button not listed here falls back to the "other" key.
        val symptomKey = when (checkedId) {
            R.id.rb_not_working -> "not_working"
            R.id.rb_noise -> "noise"
            R.id.rb_leak -> "leak"
            R.id.rb_not_heating -> "not_heating"
            R.id.rb_not_cooling -> "not_cooling"
            else -> "other"
        }

        val jsonText = loadKb()
        val results = mutableListOf<String>()
        // Malformed JSON is caught so that results stay empty and the placeholder is shown instead
        // of a crash.
        try {
            val root = JSONObject(jsonText)
            // The fallback runs in two stages: an unknown category uses "default", then a missing
            // symptom uses "other" within that same object. For example, "Fridge" with noise and
            // no "Fridge" entry reads default.noise, else default.other. A known category that
            // lacks both keys does not fall back to "default".
            val catObj = root.optJSONObject(category) ?: root.optJSONObject("default")
            val stepsArr = catObj?.optJSONArray(symptomKey)
                ?: catObj?.optJSONArray("other")
            if (stepsArr != null) {
                for (i in 0 until stepsArr.length()) {
                    results.add(stepsArr.optString(i))
                }
            }
        } catch (_: Exception) {
            // 解析失败时，results 保持空
        }

        currentCategory = category
        // The placeholder keeps the card from showing up blank.
        currentSteps = if (results.isEmpty()) {
            listOf(getString(R.string.trouble_result_empty))
        } else {
            results
        }

        // 渲染结果
        resultContainer.removeAllViews()
        // Rows are numbered from 1, so ["a", "b"] renders as "1. a" and "2. b". The padding values
        // are raw pixels.
        currentSteps.forEachIndexed { idx, step ->
            val tv = TextView(requireContext()).apply {
                text = "${idx + 1}. $step"
                setPadding(0, 8, 0, 8)
                textSize = 14f
                setTextColor(resources.getColor(R.color.on_background, null))
            }
            resultContainer.addView(tv)
        }
        resultCard.visibility = View.VISIBLE
        // This tests results rather than currentSteps, because currentSteps always holds at least
        // the placeholder. As a result, the placeholder can never be saved.
        btnSaveMemo.visibility = if (results.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun loadKb(): String {
        return try {
            // use closes the stream. On any failure "{}" is returned, which parses to an empty
            // object and leads to the empty-result message.
            resources.openRawResource(R.raw.troubleshoot_kb).bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            "{}"
        }
    }

    private fun saveAsMemo() {
        val text = buildString {
            // The first line is the title with the category in full-width parentheses. The steps
            // follow one per line, without their numbers.
            appendLine(getString(R.string.trouble_title) + "（" + currentCategory + "）")
            append(currentSteps.joinToString("\n"))
        }
        MemoRepository.add(MemoNote(content = text))
        Toast.makeText(requireContext(), R.string.trouble_toast_saved, Toast.LENGTH_SHORT).show()
    }
}
