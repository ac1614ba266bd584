// Stand-in for Android's media provider (MediaStore), which Robolectric has none of: it indexes the
// photos and videos in the shared DCIM, Pictures and Movies folders into a SQLite table, as the media scanner would, and
// answers the MediaStore queries, type lookups, file opens, inserts and deletes the app makes.
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.robolectric.Robolectric

/**
 * Keeps a SQLite table of the image and video files under the public DCIM, Pictures and Movies
 * folders, rescanned from disk before every query, type lookup, file open, insert and delete, and
 * answers MediaStore calls from it. Unlike the platform provider, its table holds only _id, _data,
 * media_type, mime_type, datetaken and date_added, so a projection naming another column such as a
 * display name fails; only six file extensions are indexed; insert needs a _data path, creates an
 * empty file there and returns null without one; and update changes nothing and returns 0.
 */
class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, " +
                "media_type INTEGER, mime_type TEXT, datetaken INTEGER, date_added INTEGER)"
        )
        return true
    }

    /** Brings the table in line with the files on external storage. */
    @Synchronized
    private fun scan() {
        val files = listOf(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES)
            .flatMap { Environment.getExternalStoragePublicDirectory(it).walkTopDown().filter { file -> file.isFile } }
            .associateBy { it.absolutePath }
        db.query("files", arrayOf(FileColumns.DATA), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val path = c.getString(0)
                if (path !in files) db.delete("files", "_data = ?", arrayOf(path))
            }
        }
        for ((path, file) in files) {
            val mime = mimeTypes[file.extension.lowercase()] ?: continue
            val type = when {
                mime.startsWith("image/") -> FileColumns.MEDIA_TYPE_IMAGE
                mime.startsWith("video/") -> FileColumns.MEDIA_TYPE_VIDEO
                else -> continue
            }
            val taken = if (type == FileColumns.MEDIA_TYPE_IMAGE) {
                runCatching { ExifInterface(file).dateTimeOriginal ?: ExifInterface(file).dateTime }.getOrNull()
            } else null
            db.insertWithOnConflict("files", null, ContentValues().apply {
                put(FileColumns.DATA, path)
                put(FileColumns.MEDIA_TYPE, type)
                put(FileColumns.MIME_TYPE, mime)
                put(FileColumns.DATE_TAKEN, taken ?: file.lastModified())
                put(FileColumns.DATE_ADDED, file.lastModified() / 1000)
            }, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /** The rows a uri names: its collection, and its row when it ends in an id. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val clauses = mutableListOf<String>()
        val values = args.orEmpty().toMutableList()
        selection?.let { clauses += "($it)" }
        val segments = uri.pathSegments
        when {
            "images" in segments -> clauses += "media_type = ${FileColumns.MEDIA_TYPE_IMAGE}"
            "video" in segments -> clauses += "media_type = ${FileColumns.MEDIA_TYPE_VIDEO}"
        }
        segments.lastOrNull()?.toLongOrNull()?.let {
            clauses += "_id = ?"
            values += it.toString()
        }
        return clauses.joinToString(" AND ").ifEmpty { null } to values.toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        scan()
        val (where, values) = where(uri, selection, args)
        return db.query("files", projection, where, values, null, null, sortOrder)
    }

    private fun column(uri: Uri, column: String): String? {
        scan()
        val (where, values) = where(uri, null, null)
        return db.query("files", arrayOf(column), where, values, null, null, null).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }

    override fun getType(uri: Uri) = column(uri, FileColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = column(uri, FileColumns.DATA) ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val path = values?.getAsString(FileColumns.DATA) ?: return null
        File(path).apply { parentFile?.mkdirs(); createNewFile() }
        scan()
        val (where, args) = "_data = ?" to arrayOf(path)
        val id = db.query("files", arrayOf("_id"), where, args, null, null, null).use { c ->
            if (c.moveToFirst()) c.getLong(0) else return null
        }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        scan()
        val (where, values) = where(uri, selection, args)
        val paths = db.query("files", arrayOf(FileColumns.DATA), where, values, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        paths.forEach { File(it).delete() }
        return db.delete("files", where, values)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        private val mimeTypes = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
            "mp4" to "video/mp4", "3gp" to "video/3gpp", "webm" to "video/webm"
        )

        fun install() {
            Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        }
    }
}
