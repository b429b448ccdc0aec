// Stand-in for the app's server (the Waypoint backend), for this machine's tests and runs: reads
// an uploaded photo's capture time, position, size and place from its embedded metadata (EXIF,
// IPTC) with metadata-extractor, as the server does on upload.
package waypoint.stub

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.ExifIFD0Directory
import com.drew.metadata.exif.ExifSubIFDDirectory
import com.drew.metadata.exif.GpsDirectory
import com.drew.metadata.iptc.IptcDirectory
import com.drew.metadata.jpeg.JpegDirectory
import com.drew.metadata.png.PngDirectory
import java.io.ByteArrayInputStream
import java.util.TimeZone

class PhotoMeta(
    val takenAt: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
    val place: String? = null,
    val country: String? = null,
)

private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

/** What the photo's metadata tells; an unreadable file gives an empty [PhotoMeta]. */
fun readPhotoMeta(bytes: ByteArray): PhotoMeta {
    val md = runCatching { ImageMetadataReader.readMetadata(ByteArrayInputStream(bytes)) }.getOrNull()
        ?: return PhotoMeta()
    val ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
    // The camera's wall-clock time (or its own offset, when it wrote one), written as UTC.
    val taken = md.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)?.getDateOriginal(UTC)
        ?: ifd0?.getDate(ExifIFD0Directory.TAG_DATETIME, UTC)
    val geo = md.getFirstDirectoryOfType(GpsDirectory::class.java)?.geoLocation?.takeIf { !it.isZero }
    val jpeg = md.getFirstDirectoryOfType(JpegDirectory::class.java)
    val png = md.getFirstDirectoryOfType(PngDirectory::class.java)
    var w = jpeg?.getInteger(JpegDirectory.TAG_IMAGE_WIDTH) ?: png?.getInteger(PngDirectory.TAG_IMAGE_WIDTH)
    var h = jpeg?.getInteger(JpegDirectory.TAG_IMAGE_HEIGHT) ?: png?.getInteger(PngDirectory.TAG_IMAGE_HEIGHT)
    // Orientations 5..8 turn the picture a quarter, so it shows with width and height swapped.
    if ((ifd0?.getInteger(ExifIFD0Directory.TAG_ORIENTATION) ?: 1) in 5..8) w = h.also { h = w }
    val iptc = md.getFirstDirectoryOfType(IptcDirectory::class.java)
    fun iptc(tag: Int) = iptc?.getString(tag)?.trim()?.takeIf { it.isNotEmpty() }
    return PhotoMeta(
        takenAt = taken?.toInstant()?.let(::iso),
        lat = geo?.latitude,
        lng = geo?.longitude,
        width = w,
        height = h,
        place = iptc(IptcDirectory.TAG_CITY) ?: iptc(IptcDirectory.TAG_SUB_LOCATION),
        country = iptc(IptcDirectory.TAG_COUNTRY_OR_PRIMARY_LOCATION_NAME),
    )
}
