/*
 * Removes the file's MediaStore entry through the content resolver; success means the file no
 * longer exists afterwards, whatever number of rows the delete reported.
 */
package app.util

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import java.io.File

fun File.deleteFromMediaStore(context: Context): Boolean {
    val where: String
    val args: Array<String>
    // From Android 10 the images collection is used, older versions match the file path
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        where = "${MediaStore.MediaColumns.DISPLAY_NAME}=?"
        // Matches by name only, so any image row with this display name is deleted.
        args = arrayOf(name)
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    } else {
        where = "_data=?"
        args = arrayOf(absolutePath)
        MediaStore.Files.getContentUri("external")
    }
    context.contentResolver.delete(collection, where, args)
    return !exists()
}
