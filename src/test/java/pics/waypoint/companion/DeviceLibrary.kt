package pics.waypoint.companion

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for tests: the device's photo library (MediaStore's "media" provider, which
 * Robolectric lacks), in memory, with each photo's bytes given to the content resolver. [add] puts a photo in as the camera would and tells the watchers;
 * [jpeg] makes a small JPEG carrying EXIF time and GPS.
 */
class DeviceLibrary : ContentProvider() {
    private val db: SQLiteDatabase by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL(
                "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, date_added INTEGER, " +
                    "date_taken INTEGER, mime_type TEXT, _size INTEGER)",
            )
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val where = listOfNotNull(selection, id?.let { "_id = $it" }).joinToString(" AND ") { "($it)" }.ifEmpty { null }
        return db.query("images", projection, where, args, null, null, sort)
    }

    override fun getType(uri: Uri): String? = uri.lastPathSegment?.toLongOrNull()?.let { id ->
        db.rawQuery("SELECT mime_type FROM images WHERE _id = ?", arrayOf("$id")).use { if (it.moveToFirst()) it.getString(0) else null }
    } ?: "vnd.android.cursor.dir/image"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        private var library: DeviceLibrary? = null
        private var libraryOf: Context? = null

        /** Adds a photo to the device's library; returns its content URI. */
        fun add(context: Context, name: String, jpeg: ByteArray, dateAddedSec: Long = System.currentTimeMillis() / 1000): Uri {
            val app = context.applicationContext
            if (libraryOf !== app) {
                library = Robolectric.setupContentProvider(DeviceLibrary::class.java, MediaStore.AUTHORITY)
                libraryOf = app
            }
            val id = library!!.db.insert("images", null, ContentValues().apply {
                put("_display_name", name); put("date_added", dateAddedSec); put("date_taken", dateAddedSec * 1000)
                put("mime_type", "image/jpeg"); put("_size", jpeg.size.toLong())
            })
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            // The bytes, for the photo and for its original (what an upload asks for first).
            for (u in listOf(uri, MediaStore.setRequireOriginal(uri))) {
                shadowOf(app.contentResolver).registerInputStreamSupplier(u) { jpeg.inputStream() }
            }
            app.contentResolver.notifyChange(uri, null)
            return uri
        }

        /** A small JPEG ([width] x [height]) with EXIF capture time and, if given, GPS position. */
        fun jpeg(lat: Double? = null, lng: Double? = null, takenAt: String = "2024:07:01 12:00:00", width: Int = 64, height: Int = 48): ByteArray {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 90, 60)) }
            val file = File.createTempFile("photo", ".jpg")
            try {
                file.writeBytes(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
                ExifInterface(file.absolutePath).apply {
                    setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, takenAt)
                    if (lat != null && lng != null) setLatLong(lat, lng)
                    saveAttributes()
                }
                return file.readBytes()
            } finally {
                file.delete()
            }
        }
    }
}
