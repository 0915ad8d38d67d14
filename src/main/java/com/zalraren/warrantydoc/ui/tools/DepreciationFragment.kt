/*
 * Estimates an item's present value by assuming it loses value in a straight line and is worth
 * nothing after ten years. The device list comes from DeviceRepository and fills a spinner.
 * Choosing a device records its price in currentPrice and copies that price into the price field.
 * When Calculate is pressed, the typed price is used first, currentPrice is the fallback, and the
 * years field is required. The result card stays hidden until a calculation passes validation.
 */
package com.zalraren.warrantydoc.ui.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import java.util.Locale

class DepreciationFragment : Fragment() {

    private lateinit var spDevice: Spinner
    private lateinit var etPrice: EditText
    private lateinit var etYears: EditText
    private lateinit var btnCalculate: View
    private lateinit var resultCard: View
    private lateinit var tvValue: TextView

    /**
     * A negative value means no device price is known. With this value, calculate rejects the
     * input unless the user has typed a price.
     */
    private var currentPrice: Double = -1.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tool_depreciation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        view.findViewById<TextView?>(R.id.tv_header_title)?.text = getString(R.string.dep_title)
        view.findViewById<TextView?>(R.id.tv_header_subtitle)?.text = getString(R.string.dep_subtitle)

        spDevice = view.findViewById(R.id.sp_device)
        etPrice = view.findViewById(R.id.et_price)
        etYears = view.findViewById(R.id.et_years)
        btnCalculate = view.findViewById(R.id.btn_calculate)
        resultCard = view.findViewById(R.id.result_card)
        tvValue = view.findViewById(R.id.tv_value)

        setupSpinner()
        // Hide the result card until the first valid calculation, so an empty or stale value is
        // never shown.
        resultCard.visibility = View.GONE

        btnCalculate.setOnClickListener { calculate() }
    }

    private fun setupSpinner() {
        val devices = DeviceRepository.getAll()
        // The "--" placeholder sits at index 0, which shifts every device down by one. That is why
        // the listener reads devices[position - 1].
        val items = mutableListOf("--").also {
            it.addAll(devices.map { d ->
                val price = if (d.price >= 0) String.format(Locale.getDefault(), "¥%.0f", d.price) else "—"
                "${d.name}（$price）"
            })
        }
        spDevice.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, items)
        spDevice.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the placeholder and restores the "no price" sentinel. It does not
                // clear etPrice, so a price filled in earlier still wins in calculate.
                if (position <= 0) {
                    currentPrice = -1.0
                } else {
                    val d = devices[position - 1]
                    currentPrice = d.price
                    // A device with a negative price is listed with "—" and is not copied into the
                    // field. The field keeps whatever text it already had.
                    if (d.price >= 0) {
                        etPrice.setText(String.format(Locale.getDefault(), "%.2f", d.price))
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun calculate() {
        // 如果手动输入了价格，优先用输入值
        val inputPrice = etPrice.text.toString().toDoubleOrNull()
        // The prefilled text is the device price rounded to two decimals. Once the user edits that
        // text, the edited number overrides the device price.
        val price = inputPrice ?: currentPrice

        val years = etYears.text.toString().toDoubleOrNull()

        // A price of zero and zero years are both accepted. A negative price, including the -1.0
        // sentinel, and missing, unparsable or negative years are rejected.
        if (price < 0 || years == null || years < 0) {
            Toast.makeText(requireContext(), R.string.dep_toast_input_required, Toast.LENGTH_SHORT).show()
            return
        }

        // 简化模型：10 年后贬值到 0，线性
        val currentValue = price * (1.0 - (years / 10.0)).coerceAtLeast(0.0)

        // For example, price 3000 and years 4 give 3000 × (1 − 0.4) = 1800. With years 12 the
        // factor is −0.2, which is clamped to 0, so the value is 0.
        tvValue.text = getString(R.string.dep_result_value_fmt, currentValue)
        resultCard.visibility = View.VISIBLE
    }
}
