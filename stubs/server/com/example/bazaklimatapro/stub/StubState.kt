// Stand-in for the shop's servers: its state (sessions, rooms, messages, uploads, push tokens).
package com.example.bazaklimatapro.stub

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

/** An operation the site refuses; the message goes into the error object. */
class StubError(message: String) : Exception(message)

/** Everything the server holds; seeded from `stubs/data`, then changed only by requests. */
class StubState(private val dataDir: File) {
    class User(val cookie: String, val uid: Int, val name: String, val sessid: String, val partnerId: Int, val balance: Int)
    class Room(val id: Int, val title: String, val displayTitle: String, val photo: String, val members: Set<Int>)
    class Message(val id: Int, val roomId: Int, val fromUid: Int, val body: String, val attachments: List<Int>)
    class Stored(val name: String, val type: String, val bytes: ByteArray, val owner: Int)
    class Upload(val owner: Int, val total: Int, val name: String, val type: String) {
        val chunks = TreeMap<Int, ByteArray>()
        var fileId: Int? = null
    }

    /** A chunked upload as reported: the indices held and, once joined, the file id. */
    class ChunkState(val uploaded: List<Int>, val fileId: Int?)

    private var users = listOf<User>()
    private var rooms = listOf<Room>()
    private val messages = mutableListOf<Message>()
    private val files = HashMap<Int, Stored>()
    private val uploads = HashMap<String, Upload>()
    private val tokens = HashMap<Int, MutableList<String>>()
    private var nextFileId = 1
    private var nextMessageId = 1
    private var failChunk: Int? = null
    @Volatile var version = ""

    init { load() }

    /** Drops everything and reads the seed files again. */
    @Synchronized fun load() {
        users = seed("users.json").map {
            User(it.getString("PHPSESSID"), it.getInt("uid"), it.getString("name"), it.getString("sessid"),
                it.getInt("partnerId"), it.getInt("balance"))
        }
        rooms = seed("rooms.json").map {
            val m = it.getJSONArray("members")
            Room(it.getInt("ID"), it.getString("TITLE"), it.optString("DISPLAY_TITLE", it.getString("TITLE")),
                it.optString("PHOTO"), (0 until m.length()).map { i -> m.getInt(i) }.toSet())
        }
        version = File(dataDir, "version.txt").readText().trim()
        messages.clear(); files.clear(); uploads.clear(); tokens.clear()
        nextFileId = 1; nextMessageId = 1; failChunk = null
    }

    private fun seed(name: String) = JSONArray(File(dataDir, name).readText()).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) as JSONObject }
    }

    /** The user whose `PHPSESSID` is in the Cookie header; null for a guest. */
    @Synchronized fun userByCookie(header: String?): User? {
        val sid = header.orEmpty().split(';').map { it.trim() }.firstOrNull { it.startsWith("PHPSESSID=") } ?: return null
        return users.firstOrNull { it.cookie == sid.substringAfter('=') }
    }

    @Synchronized fun roomsOf(user: User) = rooms.filter { user.uid in it.members }

    @Synchronized fun sendMessage(user: User, roomId: Int?, body: String, attachments: List<Int>): Int {
        val room = rooms.firstOrNull { it.id == roomId } ?: throw StubError("Chat not found")
        if (user.uid !in room.members) throw StubError("Access denied")
        if (body.isBlank() && attachments.isEmpty()) throw StubError("Message is empty")
        attachments.firstOrNull { files[it]?.owner != user.uid }?.let { throw StubError("File $it not found") }
        messages.add(Message(nextMessageId++, room.id, user.uid, body, attachments))
        return nextMessageId - 1
    }

    @Synchronized fun storeFile(user: User, name: String, type: String, bytes: ByteArray): Int {
        files[nextFileId] = Stored(name, type, bytes, user.uid)
        return nextFileId++
    }

    @Synchronized fun failChunkOnce(index: Int) { failChunk = index }

    /** True, once, for the chunk index set by [failChunkOnce]. */
    @Synchronized fun takeChunkFailure(index: Int) = (failChunk == index).also { if (it) failChunk = null }

    /** Stores a chunk; the last missing one joins the upload into a file. */
    @Synchronized fun putChunk(user: User, id: String, index: Int, total: Int, name: String, type: String, bytes: ByteArray): ChunkState {
        if (id.isBlank() || index !in 0 until total) throw StubError("Bad chunk $index of $total")
        val upload = uploads.getOrPut(id) { Upload(user.uid, total, name, type) }
        if (upload.owner != user.uid || upload.total != total) throw StubError("Upload $id does not match")
        if (upload.fileId == null) {
            upload.chunks[index] = bytes
            if (upload.chunks.size == total) join(user, upload)
        }
        return stateOf(upload)
    }

    @Synchronized fun chunkStatus(user: User, id: String) =
        uploads[id]?.takeIf { it.owner == user.uid }?.let { stateOf(it) } ?: ChunkState(emptyList(), null)

    @Synchronized fun finalizeUpload(user: User, id: String): Int {
        val upload = uploads[id]?.takeIf { it.owner == user.uid } ?: throw StubError("Upload $id not found")
        upload.fileId?.let { return it }
        val missing = (0 until upload.total).filter { it !in upload.chunks }
        if (missing.isNotEmpty()) throw StubError("Chunks missing: ${missing.joinToString(",")}")
        return join(user, upload)
    }

    private fun join(user: User, upload: Upload): Int {
        val bytes = ByteArrayOutputStream().apply { upload.chunks.values.forEach { write(it) } }.toByteArray()
        upload.chunks.clear()
        return storeFile(user, upload.name, upload.type, bytes).also { upload.fileId = it }
    }

    private fun stateOf(u: Upload) = ChunkState(if (u.fileId != null) (0 until u.total).toList() else u.chunks.keys.toList(), u.fileId)

    @Synchronized fun addPushToken(user: User, token: String) {
        tokens.getOrPut(user.uid) { mutableListOf() }.apply { remove(token); add(token) }
    }

    // Read-only views for tests, in JDK types only (see StubServer).
    @Synchronized fun messagesIn(roomId: Int) = messages.filter { it.roomId == roomId }.map {
        mapOf("id" to it.id, "fromUid" to it.fromUid, "body" to it.body, "attachments" to ArrayList(it.attachments))
    }

    @Synchronized fun fileView(id: Int) = files[id]?.let { mapOf("name" to it.name, "type" to it.type, "bytes" to it.bytes) }

    @Synchronized fun tokensOf(uid: Int) = ArrayList(tokens[uid].orEmpty())
}
