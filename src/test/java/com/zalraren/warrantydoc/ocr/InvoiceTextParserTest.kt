/*
 * Checks InvoiceTextParser.parse on short invoice texts in Chinese and English. Dates come out as
 * zero-padded year-month-day, warranty lengths as months, and brand, model and serial as the token
 * after their label. Text with nothing recognised ends up only in a tidied note.
 */
package com.zalraren.warrantydoc.ocr

import com.zalraren.warrantydoc.util.InvoiceTextParser
import com.zalraren.warrantydoc.util.InvoiceTextParser.ParseResult
import org.junit.Assert.assertEquals
import org.junit.Test

class InvoiceTextParserTest {

    private fun date(text: String) = InvoiceTextParser.parse(text).purchaseDate
    private fun months(text: String) = InvoiceTextParser.parse(text).warrantyMonths

    @Test
    fun purchaseDateFormsAreNormalised() {
        assertEquals("2023-08-15", date("购买日期：2023-08-15"))
        assertEquals("2023-08-05", date("日期 2023/8/5"))
        assertEquals("2023-08-05", date("2023.08.05"))
        assertEquals("2024-03-05", date("开票日期 2024 年 3 月 5 日"))
        // 购买 / 开票日期优先于文中更早出现的其他日期
        assertEquals("2024-03-15", date("保修截止 2026-03-15\n购买日期：2024-03-15"))
        // Month 13 is not a real date, so the purchase date stays an empty string instead of being
        // normalised.
        assertEquals("", date("2023-13-01"))
    }

    @Test
    fun warrantyInYearsIsConvertedToMonths() {
        // Years are multiplied by 12, so 2 years gives 24 and 3 years gives 36, while a month
        // count is taken as it is.
        assertEquals(24, months("保修期 2 年"))
        assertEquals(12, months("质保期：12个月"))
        assertEquals(12, months("整机保修一年"))
        assertEquals(36, months("Warranty: 3 years"))
        assertEquals(6, months("Warranty Period 6 months"))
        // 截止日期不是保修时长
        assertEquals(0, months("保修期至2026年3月15日"))
    }

    @Test
    fun serialModelAndBrandFollowTheirLabels() {
        val zh = InvoiceTextParser.parse("品牌：美的型号：KFR-35GW/BP3DN8Y\n机身号：SN20230815A7")
        assertEquals("美的", zh.brand)
        assertEquals("KFR-35GW/BP3DN8Y", zh.model)
        assertEquals("SN20230815A7", zh.serial)

        val en = InvoiceTextParser.parse("Brand: Haier  Model No.: WD-100\nS/N: ABC12345")
        assertEquals(listOf("Haier", "WD-100", "ABC12345"), listOf(en.brand, en.model, en.serial))
        assertEquals("X9Y8Z7", InvoiceTextParser.parse("Serial No. X9Y8Z7").serial)
        // 全角字母数字也能识别
        assertEquals("KFR-35", InvoiceTextParser.parse("型号：ＫＦＲ－３５").model)
    }

    @Test
    fun nothingFoundLeavesFieldsBlankAndTidiesTheNote() {
        // This compares the whole ParseResult, so every other field must keep its default. The
        // note trims each line, drops the blank line and collapses tabs and runs of spaces into
        // one space.
        assertEquals(
            ParseResult(note = "谢谢惠顾\n欢迎 再次 光临"),
            InvoiceTextParser.parse("  谢谢惠顾 \n\n 欢迎\t再次   光临  \n")
        )
    }
}
