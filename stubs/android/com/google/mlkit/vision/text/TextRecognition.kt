// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition), whose recognizer is
// native Android code: the image is handed to Debian's tesseract OCR, and its text is the result.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.Executors

/** The recognised text of an image. */
class Text(val text: String)

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer : java.io.Closeable {
    /** Nothing native to release: each run is its own `tesseract` process. */
    override fun close() {}

    /** Runs `tesseract` on the image off the main thread; fails when the command does. */
    fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
        val file = File.createTempFile("ocr", ".png")
        try {
            file.outputStream().use { image.bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", file.path, "stdout").redirectErrorStream(false).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "tesseract failed: " + process.errorStream.bufferedReader().readText() }
            Text(output.trim())
        } finally {
            file.delete()
        }
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor()
    }
}
