/*
 * Shows a back button and a fixed set of energy-saving tip cards. Each card is inflated from one
 * layout and filled from a pair of title and body string resources. The cards are added to a
 * LinearLayout in the order of the pair list. There is no other state, so the screen is rebuilt
 * the same way each time its view is created.
 */
package com.zalraren.warrantydoc.ui.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalraren.warrantydoc.R

class EnergyTipsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tool_energy_tips, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        val container = view.findViewById<LinearLayout>(R.id.ll_tip_content)

        // 把预制的提示卡片系在 list 里
        val tips = listOf(
            R.string.energy_tip_ac_title to R.string.energy_tip_ac_body,
            R.string.energy_tip_fridge_title to R.string.energy_tip_fridge_body,
            R.string.energy_tip_washer_title to R.string.energy_tip_washer_body,
            R.string.energy_tip_water_heater_title to R.string.energy_tip_water_heater_body,
            R.string.energy_tip_tv_title to R.string.energy_tip_tv_body,
            R.string.energy_tip_hood_title to R.string.energy_tip_hood_body
        )

        val inflater = LayoutInflater.from(requireContext())
        // Clear the container first so it ends up holding only these six cards, whatever children
        // the layout declared.
        container.removeAllViews()
        // In each pair, the first element is the title resource and the second is the body
        // resource.
        for ((titleRes, bodyRes) in tips) {
            // With attachToRoot false, the container's layout params still apply and addView()
            // does the attaching.
            val card = inflater.inflate(R.layout.widget_energy_tip_item, container, false)
            // setText with a resource id resolves the string for the current locale.
            card.findViewById<TextView>(R.id.tv_tip_title).setText(titleRes)
            card.findViewById<TextView>(R.id.tv_tip_body).setText(bodyRes)
            container.addView(card)
        }
    }
}
