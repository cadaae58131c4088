/*
 * Downloads an update package over HTTP into the app's files directory, then launches the system
 * package installer on it. The path that downloadUpdate returns is the filePath that installUpdate
 * expects, so the two are called in that order. installUpdate reports failure as false instead of
 * throwing.
 */
package com.velbelix.veltario.shared.update

import android.content.Intent
import androidx.core.content.FileProvider
import com.velbelix.veltario.shared.androidApplicationContext
import com.velbelix.veltario.shared.currentActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Downloads an update package into the app's storage and hands it to the system installer. */
object PlatformUpdateEngine {

    /** Streams [url] to a file off the main thread; returns its path, or null on any failure. */
    suspend fun downloadUpdate(
        url: String,
        versionCode: Int,
        onProgress: (progress: Float, downloaded: Long, total: Long) -> Unit
    ): String? {
        val context = androidApplicationContext ?: return null
        // There is one file per versionCode under files/updates, and a later download of the same
        // code overwrites it.
        val target = File(File(context.filesDir, "updates").apply { mkdirs() }, "VeltaRio-$versionCode.apk")
        return try {
            withContext(Dispatchers.IO) {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // Any status other than 200 yields null before the file is opened for writing.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
                    val total = connection.contentLengthLong
                    var downloaded = 0L
                    connection.inputStream.use { input ->
                        target.outputStream().use { output ->
                            val buffer = ByteArray(16 * 1024)
                            while (true) {
                                // This check runs once per 16 KiB chunk so that a cancelled caller
                                // stops the copy, and the cancellation reaches the catch that
                                // deletes the partial file.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                // contentLengthLong is -1 when the server sends no length, and
                                // progress then stays 0. With a known length, 4 MiB of 8 MiB gives
                                // 0.5.
                                val progress = if (total > 0) downloaded.toFloat() / total else 0f
                                // onProgress runs on the main thread once per chunk, and the copy
                                // waits for it before reading the next chunk.
                                withContext(Dispatchers.Main) { onProgress(progress, downloaded, total) }
                            }
                        }
                    }
                    target.absolutePath
                } finally {
                    connection.disconnect()
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            target.delete()
            // Rethrowing keeps the caller's coroutine cancelled instead of turning cancellation
            // into a null result.
            throw e
        } catch (_: Exception) {
            target.delete()
            null
        }
    }

    /** Opens the system installer on the downloaded file through the app's FileProvider. */
    fun installUpdate(filePath: String): Boolean {
        // An activity is preferred over the application context, which can only start the
        // installer because FLAG_ACTIVITY_NEW_TASK is set.
        val context = currentActivity ?: androidApplicationContext ?: return false
        return try {
            // The authority must match a FileProvider whose paths cover files/updates; otherwise
            // getUriForFile throws and the method returns false.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(filePath))
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
