/*
 * Works out a warranty end date from a purchase date plus a number of months, shows the days left
 * or days since expiry, and can save that result as a memo. onViewCreated binds the views, sets
 * the date to now, and hides the result card and save button. calculate fills in the result and
 * shows both. saveAsMemo copies the displayed result text into MemoRepository, so it saves exactly
 * what the last calculation showed.
 */
package com.zalraren.warrantydoc.ui.tools

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.MemoNote
import com.zalraren.warrantydoc.data.repo.MemoRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalculatorFragment : Fragment() {

    /**
     * The date is formatted as year-month-day in the device's default locale. It is used both for
     * the picked date and for the end date.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Holds the current time of day as well as the date. That time carries into the end date and
     * so into the remaining-days division.
     */
    private var purchaseDate: Date = Date()

    private lateinit var tvDate: TextView
    private lateinit var etMonths: EditText
    private lateinit var etPrice: EditText
    private lateinit var btnPick: View
    private lateinit var btnCalculate: View
    private lateinit var btnSaveMemo: View
    private lateinit var resultCard: View
    private lateinit var tvEnd: TextView
    private lateinit var tvRemaining: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_tool_calculator, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        view.findViewById<TextView>(R.id.tv_header_title)?.text = getString(R.string.calc_title)
        view.findViewById<TextView>(R.id.tv_header_subtitle)?.text = getString(R.string.calc_subtitle)

        tvDate = view.findViewById(R.id.tv_date)
        etMonths = view.findViewById(R.id.et_months)
        etPrice = view.findViewById(R.id.et_price)
        btnPick = view.findViewById(R.id.btn_pick_date)
        btnCalculate = view.findViewById(R.id.btn_calculate)
        btnSaveMemo = view.findViewById(R.id.btn_save_memo)
        resultCard = view.findViewById(R.id.result_card)
        tvEnd = view.findViewById(R.id.tv_end)
        tvRemaining = view.findViewById(R.id.tv_remaining)

        purchaseDate = Date()
        tvDate.text = dateFmt.format(purchaseDate)
        btnPick.setOnClickListener {
            // The picker opens on the current purchaseDate. cal.set(y, m, d) later keeps that
            // date's time of day.
            val cal = Calendar.getInstance().apply { time = purchaseDate }
            DatePickerDialog(requireContext(), { _, y, m, d ->
                cal.set(y, m, d)
                purchaseDate = cal.time
                tvDate.text = dateFmt.format(purchaseDate)
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        // The save button stays hidden until a calculation succeeds, so saveAsMemo always has
        // result text to copy.
        resultCard.visibility = View.GONE
        btnSaveMemo.visibility = View.GONE

        btnCalculate.setOnClickListener { calculate() }
        btnSaveMemo.setOnClickListener { saveAsMemo() }
    }

    private fun calculate() {
        // toIntOrNull gives null for blank, non-numeric or out-of-range input. That case, along
        // with zero or negative months, shows a toast and leaves the previous result in place.
        val months = etMonths.text.toString().toIntOrNull()
        if (months == null || months <= 0) {
            Toast.makeText(requireContext(), R.string.calc_toast_input_required, Toast.LENGTH_SHORT).show()
            return
        }
        val cal = Calendar.getInstance().apply { time = purchaseDate }
        // Calendar clamps the day to the length of the target month. For example, Jan 31 plus 1
        // month gives the last day of February.
        cal.add(Calendar.MONTH, months)
        val end = cal.time
        val endStr = dateFmt.format(end)
        // Integer division truncates toward zero. An end date 36 hours ahead gives 1 day, 12 hours
        // ahead gives 0, and 36 hours past gives −1.
        val daysRemaining = ((end.time - System.currentTimeMillis()) / (24L * 3600 * 1000)).toInt()

        tvEnd.text = getString(R.string.calc_result_end_fmt, endStr)
        // Zero counts as expired, so an end date less than a day away is shown as "expired 0".
        if (daysRemaining > 0) {
            tvRemaining.text = getString(R.string.calc_result_remaining_fmt, daysRemaining)
        } else {
            // Negates the negative count so the expired text shows a positive number of days.
            tvRemaining.text = getString(R.string.calc_result_expired_fmt, -daysRemaining)
        }
        resultCard.visibility = View.VISIBLE
        btnSaveMemo.visibility = View.VISIBLE
    }

    private fun saveAsMemo() {
        // Reads from the result TextViews rather than the inputs, so edits made after the last
        // calculation are not saved.
        val text = buildString {
            append(getString(R.string.calc_title)).append('：')
            append(tvEnd.text).append(" · ").append(tvRemaining.text)
        }
        MemoRepository.add(MemoNote(content = text))
        Toast.makeText(requireContext(), R.string.calc_toast_saved, Toast.LENGTH_SHORT).show()
    }
}
