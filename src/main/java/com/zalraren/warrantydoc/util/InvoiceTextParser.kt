/*
 * Turns recognized invoice or warranty-card text into form fields. parse first tidies the text and
 * keeps it as the note. It then matches a half-width copy, so full-width colons, letters and
 * digits fit the same patterns. Each field takes the first match of its labelled pattern; the date
 * and warranty matches are then checked and converted.
 */
package com.zalraren.warrantydoc.util

import java.util.Locale

/**
 * 从发票 / 保修卡的识别文字中提取表单字段。
 *
 * 只认带标签的写法（「型号：」「S/N」「保修期 2 年」等）；日期优先取购买 / 开票日期，
 * 否则取文中第一个日期。找不到的字段留空（保修月数为 0）。
 */
object InvoiceTextParser {

    data class ParseResult(
        /** 整理后的全文：每行去掉首尾和多余空白，去掉空行 */
        val note: String = "",
        val serial: String = "",
        /** yyyy-MM-dd，与表单保存的格式一致 */
        val purchaseDate: String = "",
        val brand: String = "",
        val model: String = "",
        /** 保修月数，按年写的已换算成月 */
        val warrantyMonths: Int = 0
    )

    // 标签后可有冒号、空格
    private const val SEP = """\s*[:：]?\s*"""
    /**
     * Captures year, month and day as three groups, joined by -, /, . or the Chinese year and
     * month marks.
     */
    private const val DATE = """(\d{4})\s*[-/.年]\s*(\d{1,2})\s*[-/.月]\s*(\d{1,2})"""

    /**
     * A serial must have at least four letters, digits or hyphens and start with a letter or
     * digit; the lookarounds keep S/N from matching inside a longer word.
     */
    private val SERIAL = Regex(
        """(?:序列号|机身编?号|出厂编号|(?<![A-Za-z])S/?N(?![A-Za-z])|Serial(?:\s*(?:No\.?|Number))?)$SEP([A-Za-z0-9][A-Za-z0-9-]{3,})""",
        RegexOption.IGNORE_CASE
    )
    /**
     * The model must end on a letter or digit, so trailing punctuation is left out: "型号：KFR-35GW."
     * yields "KFR-35GW".
     */
    private val MODEL = Regex(
        """(?:型号|(?<![A-Za-z])Model(?:\s*No\.?)?)$SEP([A-Za-z0-9][A-Za-z0-9_/+.-]*[A-Za-z0-9])""",
        RegexOption.IGNORE_CASE
    )
    // 品牌取到空白、标点或下一个标签为止（识别结果里两个字段可能连在一起）
    private val BRAND = Regex(
        """(?:品牌|(?<![A-Za-z])Brand)$SEP(.+?)(?=\s|[:：,，;；]|型号|规格|序列号|$)""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
    )
    /**
     * Up to four non-digit characters, but no line break, may sit between the label and the date.
     */
    private val PURCHASE_DATE = Regex(
        """(?:(?:购买|购机|开票|销售)(?:日期|时间)|(?<![A-Za-z])Date)[^\d\n]{0,4}$DATE""",
        RegexOption.IGNORE_CASE
    )
    private val ANY_DATE = Regex(DATE)
    /**
     * The number can be 1 to 3 digits or a Chinese numeral, followed by a year or month unit.
     */
    private val WARRANTY = Regex(
        """(?:保修|质保|包修|(?<![A-Za-z])Warranty)(?:期限?|时间|\s*Period)?$SEP(?:为\s*)?(\d{1,3}|[一二两三四五六七八九十]+)\s*(年|个月|月|years?|months?)""",
        RegexOption.IGNORE_CASE
    )

    fun parse(text: String): ParseResult {
        val note = tidy(text)
        val src = toHalfWidth(note)

        val date = (PURCHASE_DATE.find(src) ?: ANY_DATE.find(src))?.let { m ->
            val (y, mo, d) = m.groupValues.takeLast(3).map { it.toInt() }
            // Month and day are range-checked but the year is not: "2024年3月5日" gives "2024-03-05".
            // A match that fails the check gives an empty date, and no other date is tried.
            if (mo in 1..12 && d in 1..31) String.format(Locale.US, "%04d-%02d-%02d", y, mo, d) else ""
        } ?: ""

        val months = WARRANTY.find(src)?.let { m ->
            val n = numberOf(m.groupValues[1])
            // 年, or an English unit starting with y, turns years into months: "保修期 2 年" gives 24,
            // "质保一年" gives 12, and "Warranty: 18 months" gives 18.
            if (m.groupValues[2].let { it == "年" || it.startsWith("y", ignoreCase = true) }) n * 12 else n
        } ?: 0

        return ParseResult(
            note = note,
            serial = SERIAL.find(src)?.groupValues?.get(1) ?: "",
            purchaseDate = date,
            brand = BRAND.find(src)?.groupValues?.get(1) ?: "",
            model = MODEL.find(src)?.groupValues?.get(1) ?: "",
            warrantyMonths = months
        )
    }

    /** 每行压缩空白并去掉首尾空白，丢掉空行。 */
    private fun tidy(text: String): String =
        text.lines()
            .map { it.replace(Regex("""[\s\u3000]+"""), " ").trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")

    /** 全角字母、数字和符号转半角，便于匹配（note 保持原样）。 */
    private fun toHalfWidth(s: String): String =
        String(CharArray(s.length) { i -> s[i].let { if (it in '\uFF01'..'\uFF5E') it - 0xFEE0 else it } })

    /** 阿拉伯数字或「一」到「九十九」的中文数字。 */
    private fun numberOf(s: String): Int {
        // Arabic digits are returned as they are.
        s.toIntOrNull()?.let { return it }
        val digits = "零一二三四五六七八九"
        fun digit(c: Char) = if (c == '两') 2 else digits.indexOf(c)
        val ten = s.indexOf('十')
        // Without 十, only the first character counts: "两" gives 2.
        if (ten < 0) return digit(s[0])
        // A leading 十 counts as one ten, and a trailing 十 as zero ones: "十二" gives 12, "三十" gives
        // 30, "二十五" gives 25.
        val tens = if (ten == 0) 1 else digit(s[ten - 1])
        val ones = if (ten == s.length - 1) 0 else digit(s[ten + 1])
        return tens * 10 + ones
    }
}
