/*
 * Picks a drawable for a device in three passes. First the trimmed category is looked up in
 * categoryExact. Next, category, name, model and brand are joined, lowercased and scanned for
 * keywords. Last, the category is checked for any exact key as a substring, and the default icon
 * is returned if nothing matches. In each pass the first match wins, so the order of entries
 * decides ties. bindIcon applies the result to an ImageView and tints it.
 */
package com.zalraren.warrantydoc.util

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.Device

/**
 * 根据设备分类/品名/型号匹配矢量图标
 */
object ApplianceIconResolver {

    private val categoryExact = mapOf(
        "大家电" to R.drawable.ic_appliance_fridge,
        "厨房小家电" to R.drawable.ic_appliance_microwave,
        "清洁护理" to R.drawable.ic_appliance_vacuum,
        "空气水暖" to R.drawable.ic_appliance_ac,
        "影音数码" to R.drawable.ic_appliance_tv,
        "厨具餐具" to R.drawable.ic_appliance_kitchen,
        "电视" to R.drawable.ic_appliance_tv,
        "彩电" to R.drawable.ic_appliance_tv,
        "冰箱" to R.drawable.ic_appliance_fridge,
        "冰柜" to R.drawable.ic_appliance_fridge,
        "空调" to R.drawable.ic_appliance_ac,
        "洗衣机" to R.drawable.ic_appliance_washer,
        "电脑" to R.drawable.ic_appliance_computer,
        "笔记本" to R.drawable.ic_appliance_computer,
        "沙发" to R.drawable.ic_appliance_sofa,
        "热水器" to R.drawable.ic_appliance_water_heater,
        "微波炉" to R.drawable.ic_appliance_microwave,
        "烤箱" to R.drawable.ic_appliance_microwave,
        "吸尘器" to R.drawable.ic_appliance_vacuum,
        "扫地" to R.drawable.ic_appliance_vacuum,
        "净水器" to R.drawable.ic_appliance_water_heater,
        "风扇" to R.drawable.ic_appliance_fan
    )

    /**
     * Several keywords share one icon, and a rule matches when any of its keywords occurs in the
     * text.
     */
    private data class KeywordRule(val keywords: List<String>, val iconRes: Int)

    private val keywordRules = listOf(
        KeywordRule(listOf("电视", "彩电", "显示器", "投影"), R.drawable.ic_appliance_tv),
        KeywordRule(listOf("冰箱", "冰柜", "冷藏"), R.drawable.ic_appliance_fridge),
        KeywordRule(listOf("空调", "冷气", "暖风机"), R.drawable.ic_appliance_ac),
        KeywordRule(listOf("洗衣机", "烘干"), R.drawable.ic_appliance_washer),
        KeywordRule(listOf("电脑", "笔记本", "pc", "mac"), R.drawable.ic_appliance_computer),
        KeywordRule(listOf("沙发", "布艺"), R.drawable.ic_appliance_sofa),
        KeywordRule(listOf("热水器", "净水", "饮水"), R.drawable.ic_appliance_water_heater),
        KeywordRule(listOf("微波炉", "烤箱", "蒸箱", "空气炸"), R.drawable.ic_appliance_microwave),
        KeywordRule(listOf("吸尘", "扫地", "拖地", "洗碗机"), R.drawable.ic_appliance_vacuum),
        KeywordRule(listOf("风扇", "电扇"), R.drawable.ic_appliance_fan),
        KeywordRule(listOf("灯", "照明"), R.drawable.ic_appliance_lamp)
    )

    fun iconResFor(device: Device): Int =
        iconResFor(device.category, device.name, device.model, device.brand)

    fun iconResFor(
        category: String,
        name: String = "",
        model: String = "",
        brand: String = ""
    ): Int {
        val cat = category.trim()
        categoryExact[cat]?.let { return it }

        // Joining the fields lets a keyword hit in any of them. Lowercasing makes pc and mac
        // case-insensitive: model "PC-01" becomes "pc-01" and gets the computer icon.
        val blob = "$cat $name $model $brand".lowercase()
        // Rules are tried in list order, so a text holding both 电视 and 灯 gets the TV icon rather
        // than the lamp.
        for (rule in keywordRules) {
            if (rule.keywords.any { blob.contains(it.lowercase()) }) {
                return rule.iconRes
            }
        }

        // 模糊匹配分类全名
        for ((exact, res) in categoryExact) {
            // This pass is reached only after no keyword hit. For example, category 大家电类 is not an
            // exact key and holds no keyword, but it contains 大家电 and gets the fridge icon. mapOf
            // keeps insertion order, so earlier keys win.
            if (cat.contains(exact)) return res
        }

        return R.drawable.ic_appliance_default
    }

    fun bindIcon(imageView: ImageView, device: Device?) {
        imageView.setImageResource(
            if (device != null) iconResFor(device) else R.drawable.ic_appliance_default
        )
        // The tint is set on every call and replaces the drawable's own colors with the primary
        // color.
        imageView.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                imageView.context, R.color.primary
            )
        )
    }
}
