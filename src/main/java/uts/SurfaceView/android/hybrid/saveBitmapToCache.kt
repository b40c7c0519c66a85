package uts.SurfaceView.android.hybrid

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/**
 * Writes the bitmap as a JPEG into the app's cache folder and returns the file's path.
 */
fun saveBitmapToCache(context: Context, bitmap: Bitmap): String {
	val file = File.createTempFile("snapshot_", ".jpg", context.cacheDir)
	file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)) { "cannot encode the bitmap" } }
	return file.absolutePath
}
