package pics.waypoint.companion.media

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File

/**
 * Prepares a photo for upload at the chosen [UploadQuality]: the original bytes as they are for
 * [UploadQuality.ORIGINAL], else a JPEG scaled down to the tier's long edge and encoded at its
 * quality, with the original's EXIF (time, GPS, camera) copied over.
 */
object ImageCompressor {

    class Result(val fileName: String, val mimeType: String, val bytes: ByteArray)

    fun compress(
        resolver: ContentResolver,
        uri: Uri,
        sourceBytes: ByteArray,
        displayName: String,
        mime: String,
        tier: UploadQuality,
        cacheDir: File,
    ): Result {
        val longEdge = tier.longEdge ?: return Result(displayName, mime, sourceBytes)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.size, bounds)
        // Not an image the platform can decode (e.g. a format it lacks): send it as it is.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return Result(displayName, mime, sourceBytes)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= longEdge) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return Result(displayName, mime, sourceBytes)
        val scale = longEdge.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1), true)
        } else decoded
        val out = File.createTempFile("upload", ".jpg", cacheDir)
        try {
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, tier.quality, it) }
            copyExif(sourceBytes, out)
            val name = displayName.substringBeforeLast('.', displayName) + ".jpg"
            return Result(name, "image/jpeg", out.readBytes())
        } finally {
            out.delete()
        }
    }

    /** Copies the source's EXIF tags to [target]; the pixel size is the new one, and the
     *  orientation tag goes along since the pixels are not rotated. */
    private fun copyExif(sourceBytes: ByteArray, target: File) {
        val source = runCatching { ExifInterface(sourceBytes.inputStream()) }.getOrNull() ?: return
        val dest = ExifInterface(target.absolutePath)
        for (tag in EXIF_TAGS) source.getAttribute(tag)?.let { dest.setAttribute(tag, it) }
        dest.saveAttributes()
    }

    private val EXIF_TAGS = listOf(
        ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_OFFSET_TIME_ORIGINAL, ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION,
    )
}
