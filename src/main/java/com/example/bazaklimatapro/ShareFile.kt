package com.example.bazaklimatapro

import android.net.Uri

/** A file another app shared; size is 0 when the provider does not tell it. */
data class ShareFile(
    val uri: Uri?,
    val name: String,
    val mime: String?,
    val size: Long
)

/** What the server needs to continue a chunked upload: the same upload id and chunk count. */
data class UploadResumeState(
    val uploadId: String,
    val total: Int,
    val name: String,
    val mime: String?,
    val size: Long
)

/** A chunked upload stopped part-way; attachmentIds are the files already uploaded before it. */
class UploadInterruptedException(
    val state: UploadResumeState,
    val fileKey: String,
    val fileIndex: Int,
    val attachmentIds: List<Int>
) : Exception("upload interrupted")

/** The same key for the same shared file on every retry. */
fun shareFileKey(file: ShareFile): String = "${file.uri}|${file.name}|${file.size}"
