/*
 * Checks ImageCompressor's upload quality tiers on a 3000x2000 JPEG carrying GPS and a capture
 * time, made by DeviceLibrary.jpeg. NATIVE graphics mode makes BitmapFactory decode real
 * dimensions. A resized tier must come back as a JPEG named with a .jpg extension and keep its
 * EXIF. ORIGINAL must return the input bytes, name and type unchanged.
 */
package pics.waypoint.companion.media

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import pics.waypoint.companion.DeviceLibrary

/** The upload quality tiers: the long edge and the EXIF that goes along, or the original as it is. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageCompressorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val photo = DeviceLibrary.jpeg(38.72, -9.14, width = 3000, height = 2000)

    /**
     * The bytes are passed in directly alongside Uri.EMPTY, and the HEIC name and type make any
     * re-encode visible in the returned name and type.
     */
    private fun compress(tier: UploadQuality) =
        ImageCompressor.compress(app.contentResolver, Uri.EMPTY, photo, "IMG_1.HEIC", "image/heic", tier, app.cacheDir)

    /**
     * Decodes only the bounds, giving (width, height) without allocating pixels.
     */
    private fun size(bytes: ByteArray) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.let { it.outWidth to it.outHeight }

    @Test fun tiersScaleToTheirLongEdgeAndKeepTheExif() {
        val recommended = compress(UploadQuality.RECOMMENDED)
        assertEquals("IMG_1.jpg" to "image/jpeg", recommended.fileName to recommended.mimeType)
        // RECOMMENDED caps the long edge at 2560: 2000 × 2560 / 3000 ≈ 1706.7, and the expected
        // 1706 shows the short edge is rounded down.
        assertEquals(2560 to 1706, size(recommended.bytes))
        val exif = ExifInterface(recommended.bytes.inputStream())
        assertEquals(38.72, exif.latLong!![0], 1e-4)
        // The capture time must be carried over unchanged from the source EXIF.
        assertEquals("2024:07:01 12:00:00", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))

        // A photo under the tier's edge is not enlarged.
        assertEquals(3000 to 2000, size(compress(UploadQuality.BALANCED).bytes))
        val original = compress(UploadQuality.ORIGINAL)
        assertArrayEquals(photo, original.bytes)
        assertEquals("IMG_1.HEIC" to "image/heic", original.fileName to original.mimeType)
    }
}
