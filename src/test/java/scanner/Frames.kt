package scanner

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Camera frames for the scanner's tests and example, and feeding them to the stand-in camera. */
object Frames {
    private const val WIDTH = 320
    private const val HEIGHT = 480
    /**
     * Each pattern lists a letter's 5x7 cells row by row, '#' dark. text reads the cell at row * 5
     * + column: x = 40, y = 13 gives letter 1, column 0, row 2, cell 10. x % 36 < 30 leaves a
     * 6-pixel light gap after each letter, cells past a pattern's end read light, and a letter
     * with no pattern throws.
     */
    private val LETTERS = mapOf(
        'T' to "#####..#....#....#....#....#....#..",
        'E' to "######....####.#....#....#....#####",
        'X' to "#...##...#.#.#..#...#.#.#...##...#",
    )

    /** A white frame with a code of [format] drawn by zxing's writer in its middle. */
    fun code(format: BarcodeFormat, contents: String, width: Int, height: Int): Bitmap {
        val matrix = MultiFormatWriter().encode(contents, format, width, height)
        return frame(matrix.width, matrix.height) { x, y -> matrix[x, y] }
    }

    /** A white frame with [word] in block letters (5x7 cells of 6 pixels) in its middle. */
    fun text(word: String): Bitmap =
        frame(word.length * 36, 42) { x, y -> LETTERS.getValue(word[x / 36]).getOrElse(y / 6 * 5 + x % 36 / 6) { '.' } == '#' && x % 36 < 30 }

    private fun frame(width: Int, height: Int, dark: (Int, Int) -> Boolean): Bitmap {
        // Integer halving centres the pattern, so a 72x42 word starts at left 124, top 219.
        val left = (WIDTH - width) / 2
        val top = (HEIGHT - height) / 2
        val pixels = IntArray(WIDTH * HEIGHT) { i ->
            val x = i % WIDTH - left
            val y = i / WIDTH - top
            if (x in 0 until width && y in 0 until height && dark(x, y)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
    }

    /** Feeds [frame] to the camera and runs the main looper until every analyzer has closed it. */
    fun feed(frame: Bitmap) {
        val closed = ProcessCameraProvider.feedFrame(frame)
        val looper = shadowOf(Looper.getMainLooper())
        // 2000 waits of 5 ms give up after about 10 s. With no analyzer bound the latch starts
        // open, so feed returns in the first round.
        repeat(2000) {
            looper.idle()
            if (closed.await(5, TimeUnit.MILLISECONDS)) return looper.idle()
        }
        error("The frame was not analysed")
    }
}
