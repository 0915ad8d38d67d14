// Stand-in for ML Kit's com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions, which the
// JVM host does not have. It selects tesseract's Simplified Chinese and English data, as ML Kit's
// Chinese model reads Chinese and Latin text.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {

    override val tesseractLanguages: String = "chi_sim+eng"

    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions()
    }
}
