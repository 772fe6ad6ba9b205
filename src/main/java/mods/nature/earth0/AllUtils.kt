/*
 * Reads bundled assets through the application instance: it decodes an image, copies an asset file
 * into a folder under public downloads, and reads a JSON asset as text. Every member needs
 * App.instance, so none may run before App.onCreate has set it.
 */
package mods.nature.earth0

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

object AllUtils {

    fun getImageFromAssets(name: String): Bitmap =
        BitmapFactory.decodeStream(App.instance.assets.open("elocution/$name"))

    /**
     * Any existing file with the same name is deleted first. If the output stream cannot open,
     * nothing is written, but `use` still closes the asset stream.
     */
    fun copyModToFile(name: String) {
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
        val myDir = File("$path/MMods/")
        if (!myDir.exists()) {
            myDir.mkdir()
        }

        val file = File(myDir, name)
        if (file.exists()) {
            file.delete()
        }

        val inputStream: InputStream = App.instance.assets.open("elocution/$name")
        var outputStream: OutputStream? = null

        try {
            outputStream = FileOutputStream(file)
        }catch (e: Exception) {
            e.printStackTrace()
        }

        inputStream.use {
            outputStream?.use {
                copyFile(inputStream, it)
            }
        }
    }

    private fun copyFile(input: InputStream, out: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int
        // read returns -1 at end of stream, and writing only the bytes read keeps a short last
        // chunk from adding stale buffer data.
        while (input.read(buffer).also { read = it } != -1) {
            out.write(buffer, 0, read)
        }
    }

    fun getJsonDataFromAssets(): String? {
        return try {
            App.instance.assets.open("dactyl.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
