package com.example.bazaklimatapro

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object ContentUriHelper {
    fun getDisplayName(resolver: ContentResolver, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path?.let { File(it).name }
        return resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
        }
    }

    /** 0 when the size is unknown. */
    fun getSize(resolver: ContentResolver, uri: Uri): Long {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path?.let { File(it).length() } ?: 0L
        return resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else 0L
        } ?: 0L
    }

    /**
     * Copies the content into a folder of its own under cacheDir, under the given name, so the
     * upload keeps that name and the copy is never its source (a file the app shares from cacheDir).
     */
    fun copyToCache(context: Context, uri: Uri, name: String): File {
        val file = File(context.cacheDir, "share").apply { mkdirs() }.resolve(name)
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("cannot open $uri")
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
        return file
    }
}
