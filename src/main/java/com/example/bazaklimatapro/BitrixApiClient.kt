/*
 * Talks to a portal's AJAX endpoint over OkHttp for a share flow: it finds a session id, lists
 * chat rooms, uploads shared files and posts a message carrying the returned file ids.
 * ensureSessid has to run first because it loads the cookie header that every later request sends.
 * The sessid it returns goes out both as a form field and as a CSRF header. uploadAttachments
 * sends files under 10 MiB as one multipart request and larger ones in 5 MiB chunks, asking the
 * server which chunks it already holds when resuming. A chunked failure becomes
 * UploadInterruptedException, which carries the resume state, file key, file index and ids
 * gathered so far, so a caller can pass them back as resumeStates, startIndex and initialIds.
 */
package com.example.bazaklimatapro

import android.content.Context
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class BitrixApiClient {
    /**
     * One client instance serves every request made by this object.
     */
    private val client = OkHttpClient()
    private val baseUrl = "https://portal.example/bitrix/services/main/ajax.php"
    /**
     * Only ensureSessid assigns this. Until it runs, every request sends an empty Cookie header.
     */
    private var cookieHeader: String = ""
    /**
     * Files of exactly this size (10 MiB) or larger take the chunked path.
     */
    private val chunkThreshold = 10L * 1024L * 1024L
    /**
     * This is both the chunk length and the read buffer size, so one chunk at a time is held in
     * memory.
     */
    private val chunkSize = 5 * 1024 * 1024

    /**
     * Returns "" without any network call when no cookie is available. A cached sessid is returned
     * as-is and is never checked against the server.
     */
    suspend fun ensureSessid(context: AppCompatActivity): String {
        cookieHeader = loadCookieHeader(context)
        if (cookieHeader.isBlank()) return ""
        val prefs = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        val cached = prefs.getString("sessid", "") ?: ""
        if (cached.isNotBlank()) return cached
        // The blocking execute() runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("https://portal.example/bitrix/tools/sessid.php")
                .header("Cookie", cookieHeader)
                .build()
            val res = client.newCall(req).execute()
            val text = res.body?.string() ?: ""
            // Matches the first "sessid" : "..." pair in the raw body text. With no match, the
            // result is "".
            val match = Regex("\"sessid\"\\s*:\\s*\"([^\"]+)\"").find(text)
            val sessid = match?.groupValues?.getOrNull(1) ?: ""
            // Only a non-blank value is cached, so a failed lookup is tried again on the next
            // call.
            if (sessid.isNotBlank()) {
                prefs.edit().putString("sessid", sessid).apply()
            }
            sessid
        }
    }

    suspend fun listRooms(sessid: String): List<Room> {
        return withContext(Dispatchers.IO) {
            val data = runFormAction("bkpro:chat.chat.listRooms", sessid, emptyMap())
            // getJSONObject throws JSONException when the response has no data object. A missing
            // rooms array gives an empty list.
            val rooms = data.getJSONObject("data").optJSONArray("rooms") ?: return@withContext emptyList()
            val result = mutableListOf<Room>()
            for (i in 0 until rooms.length()) {
                val item = rooms.getJSONObject(i)
                // Entries without a positive ID are dropped.
                val id = item.optInt("ID", 0)
                // The name falls back from DISPLAY_TITLE to TITLE, then to "Чат", when the keys
                // are absent.
                val name = item.optString("DISPLAY_TITLE", item.optString("TITLE", "Чат"))
                val avatar = item.optString("PHOTO", "")
                if (id > 0) {
                    result.add(Room(id, name, avatar))
                }
            }
            result
        }
    }

    /**
     * onProgress is called with the 1-based position and the file count before each file,
     * including files that are then skipped.
     */
    suspend fun uploadAttachments(
        context: AppCompatActivity,
        sessid: String,
        files: List<ShareFile>,
        onProgress: (Int, Int) -> Unit,
        onChunkProgress: (Int) -> Unit,
        resumeStates: Map<String, UploadResumeState>,
        startIndex: Int,
        initialIds: List<Int>
    ): List<Int> {
        return withContext(Dispatchers.IO) {
            val ids = mutableListOf<Int>()
            // Ids from an earlier attempt come first, so across resumes the list follows file
            // order.
            ids.addAll(initialIds)
            // A startIndex past the end uploads nothing and returns just initialIds.
            val currentIndex = startIndex.coerceIn(0, files.size)
            try {
                for (i in currentIndex until files.size) {
                    onProgress(i + 1, files.size)
                    val file = files[i]
                    // Files without a uri add no id, so the result can be shorter than files.
                    if (file.uri == null) continue
                    // Above 200 MiB an IllegalStateException is thrown. It is not caught below, so
                    // it propagates without resume data.
                    if (file.size > 200L * 1024L * 1024L) {
                        throw IllegalStateException("too_large")
                    }
                    val fileKey = shareFileKey(file)
                    // Example: a 12 MiB file is chunked into ceil(12/5) = 3 chunks, while a 9 MiB
                    // file goes up in one request.
                    val id = if (file.size >= chunkThreshold) {
                        uploadAttachmentChunked(context, sessid, file, fileKey, i, onChunkProgress, resumeStates[fileKey])
                    } else {
                        uploadAttachment(context, sessid, file)
                    }
                    ids.add(id)
                }
                ids
            } catch (e: UploadInterruptedException) {
                throw UploadInterruptedException(e.state, e.fileKey, e.fileIndex, ids.toList())
            }
        }
    }

    /**
     * The attachments list is encoded as repeated attachments[] fields, and the response is not
     * inspected.
     */
    suspend fun sendMessage(sessid: String, roomId: Int, body: String, attachments: List<Int>) {
        val payload = hashMapOf(
            "roomId" to roomId,
            "body" to body,
            "attachments" to attachments
        )
        withContext(Dispatchers.IO) { runFormAction("bkpro:chat.chat.sendMessage", sessid, payload) }
    }

    /**
     * The content is copied to a cache file through ContentUriHelper, and that file becomes the
     * multipart body.
     */
    private suspend fun uploadAttachment(context: AppCompatActivity, sessid: String, file: ShareFile): Int {
        val uri = file.uri!!
        val tempFile = ContentUriHelper.copyToCache(context, uri, file.name)
        val mime = file.mime ?: "application/octet-stream"
        val requestBody = tempFile.asRequestBody(mime.toMediaTypeOrNull())
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "bkpro:chat.chat.uploadAttachment")
            .addFormDataPart("sessid", sessid)
            .addFormDataPart("file", tempFile.name, requestBody)
            .build()
        val req = Request.Builder()
            .url("$baseUrl?action=bkpro:chat.chat.uploadAttachment")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("Accept", "application/json")
            .header("X-Bitrix-Csrf-Token", sessid)
            .header("Cookie", cookieHeader)
            .post(multipart)
            .build()
        // An empty body parses as an empty object, so the following getJSONObject throws; the temp
        // copy is deleted either way.
        return try {
            val res = client.newCall(req).execute()
            val json = JSONObject(res.body?.string() ?: "{}")
            json.getJSONObject("data").getInt("fileId")
        } finally {
            tempFile.delete()
        }
    }

    private suspend fun uploadAttachmentChunked(
        context: AppCompatActivity,
        sessid: String,
        file: ShareFile,
        fileKey: String,
        fileIndex: Int,
        onChunkProgress: (Int) -> Unit,
        resumeState: UploadResumeState?
    ): Int {
        // A resume reuses the uploadId and total so new chunks join the server's existing ones. A
        // fresh upload gets a random UUID.
        val uploadId = resumeState?.uploadId ?: UUID.randomUUID().toString()
        // Example: 23 MiB / 5 MiB = 4.6, which rounds up to 5 chunks. coerceAtLeast(1) counts an
        // empty file as one chunk.
        val total = resumeState?.total ?: kotlin.math.ceil(file.size.toDouble() / chunkSize).toInt().coerceAtLeast(1)
        // Only a resume queries the server; a fresh upload assumes no chunk is stored.
        val status = if (resumeState != null) fetchChunkStatus(sessid, resumeState) else ChunkStatus(emptySet(), null)
        // If the server has already assembled the file, its id is returned without reading the
        // stream.
        if (status.fileId != null) return status.fileId
        val uploaded = status.uploaded
        val uri = file.uri!!
        // When the resolver returns no stream, the whole file falls back to the single-request
        // upload.
        val input = context.contentResolver.openInputStream(uri) ?: return uploadAttachment(context, sessid, file)
        // The state is built before any chunk is sent, so every interruption reports the same
        // uploadId and total.
        val state = UploadResumeState(uploadId, total, file.name, file.mime, file.size)
        // Any failure while sending chunks is reported as a resumable interruption
        try {
            input.use { stream ->
                val buffer = ByteArray(chunkSize)
                var index = 0
                while (true) {
                    // Reads may return fewer bytes than the buffer holds, so the buffer is filled
                    // until it is full or the stream ends: every chunk but the last is chunkSize
                    // bytes, and the indices line up with the server's on resume.
                    var read = 0
                    while (read < chunkSize) {
                        val n = stream.read(buffer, read, chunkSize - read)
                        if (n <= 0) break
                        read += n
                    }
                    // A stream that ends on a chunk boundary exits here and moves on to finalize.
                    if (read <= 0) break
                    // Stored chunks are still read so the stream position stays in step, but they
                    // are not resent. Example: with total 5, skipping index 2 reports 60.
                    if (uploaded.contains(index)) {
                        index += 1
                        val totalProgress = ((index.toDouble() / total) * 100).toInt()
                        onChunkProgress(totalProgress)
                        continue
                    }
                    // Each chunk is written to its own temp file in cacheDir and deleted after its
                    // request.
                    val chunkFile = File.createTempFile("chunk_", null, context.cacheDir)
                    FileOutputStream(chunkFile).use { it.write(buffer, 0, read) }
                    val mime = file.mime ?: "application/octet-stream"
                    val requestBody = chunkFile.asRequestBody(mime.toMediaTypeOrNull())
                    val multipart = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("action", "bkpro:chat.chat.uploadAttachmentChunk")
                        .addFormDataPart("sessid", sessid)
                        .addFormDataPart("uploadId", uploadId)
                        .addFormDataPart("index", index.toString())
                        .addFormDataPart("total", total.toString())
                        .addFormDataPart("name", file.name)
                        .addFormDataPart("type", file.mime ?: "")
                        .addFormDataPart("size", file.size.toString())
                        .addFormDataPart("file", file.name, requestBody)
                        .build()
                    val req = Request.Builder()
                        .url("$baseUrl?action=bkpro:chat.chat.uploadAttachmentChunk")
                        .header("X-Requested-With", "XMLHttpRequest")
                        .header("Accept", "application/json")
                        .header("X-Bitrix-Csrf-Token", sessid)
                        .header("Cookie", cookieHeader)
                        .post(multipart)
                        .build()
                    // A failed request deletes its chunk file before the interruption is reported.
                    val json = try {
                        val res = client.newCall(req).execute()
                        JSONObject(res.body?.string() ?: "{}")
                    } catch (e: Exception) {
                        chunkFile.delete()
                        throw e
                    }
                    val data = json.optJSONObject("data")
                    // A fileId in any chunk's response ends the upload there, without finalize.
                    if (data != null && data.has("fileId")) {
                        chunkFile.delete()
                        return data.getInt("fileId")
                    }
                    chunkFile.delete()
                    index += 1
                    // Example: after the second of 5 chunks, index is 2 and progress is 40.
                    val totalProgress = ((index.toDouble() / total) * 100).toInt()
                    onChunkProgress(totalProgress)
                }
            }
        } catch (e: Exception) {
            // Read errors, request errors and JSON errors all become a resumable interruption,
            // with ids left empty for the caller to fill in.
            throw UploadInterruptedException(state, fileKey, fileIndex, emptyList())
        }
        // Finalize runs only after every chunk was sent or skipped, and it repeats the same
        // metadata the chunks carried.
        val finalizeData = hashMapOf(
            "uploadId" to uploadId,
            "total" to total,
            "name" to file.name,
            "type" to (file.mime ?: ""),
            "size" to file.size
        )
        return try {
            val data = runFormAction("bkpro:chat.chat.uploadAttachmentChunkFinalize", sessid, finalizeData)
            data.getJSONObject("data").getInt("fileId")
        } catch (e: Exception) {
            // A failed finalize is resumable too. The next attempt's status query may then report
            // the fileId.
            throw UploadInterruptedException(state, fileKey, fileIndex, emptyList())
        }
    }

    /**
     * Returns the chunk indices the server reports as stored, plus the fileId once the file is
     * assembled.
     */
    private fun fetchChunkStatus(sessid: String, state: UploadResumeState): ChunkStatus {
        val payload = hashMapOf(
            "uploadId" to state.uploadId,
            "total" to state.total,
            "name" to state.name,
            "type" to (state.mime ?: ""),
            "size" to state.size
        )
        val data = runFormAction("bkpro:chat.chat.uploadAttachmentChunkStatus", sessid, payload).optJSONObject("data")
        val fileId = if (data != null && data.has("fileId")) data.optInt("fileId") else null
        val uploaded = mutableSetOf<Int>()
        val arr = data?.optJSONArray("uploaded")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Indices are accepted as numbers or numeric strings; any other value is dropped.
                val idx = when (val value = arr.get(i)) {
                    is Number -> value.toInt()
                    is String -> value.toIntOrNull()
                    else -> null
                }
                if (idx != null) uploaded.add(idx)
            }
        }
        return ChunkStatus(uploaded, fileId)
    }

    /**
     * This call blocks, so its callers run it inside an IO context. The action goes both in the
     * query string and in the form body, and an empty response body parses as an empty object.
     */
    private fun runFormAction(action: String, sessid: String, data: Map<String, Any>): JSONObject {
        val form = encodeForm(action, sessid, data)
        val body = form.toRequestBody("application/x-www-form-urlencoded; charset=UTF-8".toMediaTypeOrNull())
        val req = Request.Builder()
            .url("$baseUrl?action=$action")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("Accept", "application/json")
            .header("X-Bitrix-Csrf-Token", sessid)
            .header("Cookie", cookieHeader)
            .post(body)
            .build()
        val res = client.newCall(req).execute()
        return JSONObject(res.body?.string() ?: "{}")
    }

    /**
     * Example: roomId 5 and attachments [7, 8] give action, sessid, data[roomId]=5, roomId=5,
     * data[attachments][]=7, data[attachments][]=8, attachments[]=7, attachments[]=8, with keys in
     * the map's iteration order.
     */
    private fun encodeForm(action: String, sessid: String, data: Map<String, Any>): String {
        val parts = mutableListOf<Pair<String, String>>()
        parts.add("action" to action)
        parts.add("sessid" to sessid)
        // Each field is sent both as data[key] and as a plain key
        for ((key, value) in data) {
            val escapedKey = "data[$key]"
            encodeValue(escapedKey, value, parts)
            encodeValue(key, value, parts)
        }
        // URLEncoder form-encodes each side, so brackets become %5B and %5D and spaces become '+'.
        return parts.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
    }

    /**
     * Lists become repeated prefix[] pairs with nulls skipped, so an empty list sends no field at
     * all. Booleans become 1 or 0, and anything else uses toString.
     */
    private fun encodeValue(prefix: String, value: Any, out: MutableList<Pair<String, String>>) {
        when (value) {
            is List<*> -> {
                value.forEach { item ->
                    if (item != null) {
                        out.add("${prefix}[]" to item.toString())
                    }
                }
            }
            is Boolean -> out.add(prefix to if (value) "1" else "0")
            else -> out.add(prefix to value.toString())
        }
    }

    /**
     * A cookie string saved in preferences takes precedence over the WebView cookie store. With
     * neither present, the result is "".
     */
    private fun loadCookieHeader(context: AppCompatActivity): String {
        val prefs = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        val saved = prefs.getString("cookies", "") ?: ""
        if (saved.isNotBlank()) return saved
        return CookieManager.getInstance().getCookie("https://portal.example") ?: ""
    }
}
