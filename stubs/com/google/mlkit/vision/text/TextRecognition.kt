// Stand-in for the on-device ML library's text recognizer (com.google.mlkit.vision.text), which no
// served package can do here. Its own simple rule finds lines of text in the frame without reading
// them: a band of rows holding dark pixels, with light rows above and below, no taller than a
// quarter of the frame, whose dark columns split into at least three glyphs each at least a fifth
// as wide as the band is tall (the bars of a 1D barcode are thinner, a 2D code is one wide block).
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> {
        val blocks = ArrayList<Text.TextBlock>()
        val inkedRows = BooleanArray(image.height) { y -> (0 until image.width).any { image.isDark(it, y) } }
        var y = 0
        while (y < image.height) {
            if (!inkedRows[y]) { y++; continue }
            val top = y
            while (y < image.height && inkedRows[y]) y++
            val bandHeight = y - top
            if (bandHeight < MIN_GLYPH_HEIGHT || bandHeight > image.height / 4) continue
            val inkedColumn = { x: Int -> (top until y).any { image.isDark(x, it) } }
            var glyphs = 0
            var x = 0
            while (x < image.width) {
                if (!inkedColumn(x)) { x++; continue }
                val start = x
                while (x < image.width && inkedColumn(x)) x++
                if (x - start >= bandHeight / 5) glyphs++
            }
            if (glyphs >= 3) blocks.add(Text.TextBlock())
        }
        // Returns a task that is already complete, whereas ML Kit completes it later, once
        // recognition has run in the background.
        return Tasks.forResult(Text(blocks))
    }

    private companion object {
        const val MIN_GLYPH_HEIGHT = 6
    }
}
