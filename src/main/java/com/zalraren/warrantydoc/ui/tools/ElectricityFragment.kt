/*
 * Works out daily kWh, monthly kWh and monthly cost from a power figure, hours of use per day and
 * a price per kWh. The power is divided by 1000 to get kWh, so it is read in watts. A month is
 * counted as 30 days. The price field starts at 0.56, and the same number is used if the field
 * cannot be parsed. The result card is shown only after power and hours both parse.
 */
package com.zalraren.warrantydoc.ui.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zalraren.warrantydoc.R

class ElectricityFragment : Fragment() {

    private lateinit var etPower: EditText
    private lateinit var etHours: EditText
    private lateinit var etPrice: EditText
    private lateinit var btnCalculate: View

    private lateinit var resultCard: View
    private lateinit var tvDay: TextView
    private lateinit var tvMonthKwh: TextView
    private lateinit var tvMonthCost: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tool_electricity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        view.findViewById<TextView?>(R.id.tv_header_title)?.text = getString(R.string.elec_title)
        view.findViewById<TextView?>(R.id.tv_header_subtitle)?.text = getString(R.string.elec_subtitle)

        etPower = view.findViewById(R.id.et_power)
        etHours = view.findViewById(R.id.et_hours)
        etPrice = view.findViewById(R.id.et_price)
        etPrice.setText("0.56") // 默认参考值

        btnCalculate = view.findViewById(R.id.btn_calculate)
        resultCard = view.findViewById(R.id.result_card)
        tvDay = view.findViewById(R.id.tv_day)
        tvMonthKwh = view.findViewById(R.id.tv_month_kwh)
        tvMonthCost = view.findViewById(R.id.tv_month_cost)

        // Keep the results hidden until calculate has real numbers to show.
        resultCard.visibility = View.GONE

        btnCalculate.setOnClickListener { calculate() }
    }

    private fun calculate() {
        val power = etPower.text.toString().toDoubleOrNull()
        val hours = etHours.text.toString().toDoubleOrNull()
        // A price that is empty or not a number falls back to the prefilled default rather than
        // being rejected. A negative price is accepted as entered.
        val price = etPrice.text.toString().toDoubleOrNull() ?: 0.56

        // Only power and hours are required. Negative or zero values still pass and produce zero
        // or negative results.
        if (power == null || hours == null) {
            Toast.makeText(requireContext(), R.string.elec_toast_input_required, Toast.LENGTH_SHORT).show()
            return
        }

        // For example, 100 W for 5 h is 0.5 kWh a day. Over 30 days that is 15 kWh, and at 0.56
        // per kWh it costs 8.4.
        val kwhPerDay = power * hours / 1000.0
        val kwhPerMonth = kwhPerDay * 30.0
        val costPerMonth = kwhPerMonth * price

        tvDay.text = getString(R.string.elec_result_day_fmt, kwhPerDay)
        tvMonthKwh.text = getString(R.string.elec_result_month_kwh_fmt, kwhPerMonth)
        tvMonthCost.text = getString(R.string.elec_result_month_cost_fmt, costPerMonth)

        resultCard.visibility = View.VISIBLE
    }
}
