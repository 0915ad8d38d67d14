package com.zalraren.warrantydoc.ui.main

import androidx.fragment.app.Fragment
import com.zalraren.warrantydoc.data.model.WarrantyRiskBucket

// PLACEHOLDER so the module compiles; the care-tab helper replaces this file.
class CareLanesFragment : Fragment() {
    fun applyWarrantyFilter(bucket: WarrantyRiskBucket) {}
    fun openAddForm() {}
    fun applyPendingRoomFilter() {}
    fun openEditForm(deviceId: String) {}
}
