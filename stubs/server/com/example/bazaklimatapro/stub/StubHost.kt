// Stand-in for the shop's servers: what each of the four hosts answers, one log line per request.
package com.example.bazaklimatapro.stub

import java.io.File
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONObject

/** The running server: routes each request by Host and path to [StubState]. */
class StubHost(val dataDir: File) : StubControlMBean {
    private val state = StubState(dataDir)
    private val calls = Signaling()
    @Volatile private var down = false
    @Volatile private var partnerInfoError = false
    @Volatile private var priceListPage = false

    private class Reply(val response: MockResponse, val outcome: String)
    private class Part(val filename: String, val type: String, val bytes: ByteArray)

    /** A request with its session user and its fields (query, url-encoded or multipart body). */
    private inner class Req(val r: RecordedRequest) {
        val host = r.getHeader("Host").orEmpty().substringBefore(':').lowercase()
        val path = r.path.orEmpty().substringBefore('?')
        val user = state.userByCookie(r.getHeader("Cookie"))
        var action = "-"
        val query = parseForm(r.path.orEmpty().substringAfter('?', ""))
        val fields = HashMap<String, MutableList<String>>()
        val files = HashMap<String, Part>()

        init {
            val type = r.getHeader("Content-Type").orEmpty()
            val boundary = type.toMediaTypeOrNull()?.parameter("boundary")
            if (type.startsWith("multipart/form-data", true) && boundary != null) {
                val reader = MultipartReader(r.body, boundary)
                while (true) {
                    val part = reader.nextPart() ?: break
                    val cd = Regex("""\b(name|filename)="([^"]*)"""").findAll(part.headers["Content-Disposition"].orEmpty())
                        .associate { it.groupValues[1] to it.groupValues[2] }
                    val name = cd["name"].orEmpty()
                    val filename = cd["filename"]
                    if (filename == null) fields.getOrPut(name) { mutableListOf() }.add(part.body.readUtf8())
                    // A file is cut from the body at the next boundary in one search: reading the part
                    // searches the rest of the body again for every 8 KiB, seconds for a 5 MiB chunk.
                    else files[name] = Part(filename, part.headers["Content-Type"] ?: "application/octet-stream",
                        r.body.readByteArray(r.body.indexOf("\r\n--$boundary".encodeUtf8())))
                }
                reader.close()
            } else if (type.startsWith("application/x-www-form-urlencoded", true)) {
                fields.putAll(parseForm(r.body.readUtf8()))
            }
        }

        val who = user?.let { "uid=${it.uid}" } ?: "guest"
        /** A field sent as `key` or `data[key]`, else a query parameter. */
        fun field(key: String) = (fields[key] ?: fields["data[$key]"] ?: query[key])?.firstOrNull()
        fun list(key: String): List<String> = fields["$key[]"] ?: fields["data[$key][]"] ?: emptyList()
    }

    override fun call(op: String, arg: Any?): Any? = when (op) {
        "reset" -> { state.load(); down = false; partnerInfoError = false; priceListPage = false; null }
        "down" -> { down = arg as Boolean; if (down) calls.closeAll(); null }
        "partnerInfoError" -> { partnerInfoError = arg as Boolean; null }
        "priceListPage" -> { priceListPage = arg as Boolean; null }
        "failChunk" -> { state.failChunkOnce(arg as Int); null }
        "version" -> { state.version = arg as String; null }
        "messages" -> state.messagesIn(arg as Int)
        "file" -> state.fileView(arg as Int)
        "pushTokens" -> state.tokensOf(arg as Int)
        "openSockets" -> calls.count(arg as Int)
        else -> throw IllegalArgumentException("unknown control $op")
    }

    fun dispatcher(server: MockWebServer) = object : Dispatcher() {
        // Asked when a connection is accepted: while down, it is closed before TLS starts.
        override fun peek() = MockResponse().apply {
            socketPolicy = if (down) SocketPolicy.DISCONNECT_AT_START else SocketPolicy.KEEP_OPEN
        }

        override fun dispatch(request: RecordedRequest): MockResponse {
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // keep no copies of bodies
            val q = Req(request)
            val reply = if (down || request.method == null) {
                Reply(MockResponse().apply { socketPolicy = SocketPolicy.DISCONNECT_AFTER_REQUEST }, "dropped (server down)")
            } else when (q.host) {
                "service.example" -> service(q)
                "portal.example" -> portal(q)
                "prices-portal.example" -> prices(q)
                "shop.example", "localhost" -> shop(q)
                else -> status(404, "unknown host")
            }
            println("[stub] ${q.host.ifEmpty { "-" }} ${q.path.ifEmpty { "-" }} ${q.action} ${q.who} -> ${reply.outcome}")
            return reply.response
        }
    }

    private fun service(q: Req): Reply = when (q.path) {
        "/catalog/pro/app/whoami.php" -> q.user?.let {
            json(JSONObject().put("authorized", true).put("userId", it.uid.toString()).put("name", it.name), "authorized")
        } ?: json(JSONObject().put("authorized", false), "guest")
        "/catalog/pro/app/push_token.php" -> when {
            q.user == null -> status(401, "no session")
            q.r.method != "POST" || q.field("token").isNullOrBlank() -> status(400, "no token")
            else -> json(JSONObject().put("status", "ok"), "token stored (${q.field("platform")})")
                .also { state.addPushToken(q.user, q.field("token")!!) }
        }
        "/catalog/pro/app/calls" -> when {
            q.user == null -> status(401, "no session")
            !"websocket".equals(q.r.getHeader("Upgrade"), true) -> status(400, "not a websocket")
            else -> Reply(MockResponse().withWebSocketUpgrade(calls.peer(q.user.uid)), "101 upgraded")
        }.also { q.action = "ws" }
        else -> status(404, "not found")
    }

    private fun portal(q: Req): Reply = when (q.path.trimEnd('/')) {
        "/bitrix/tools/sessid.php" -> json(JSONObject().put("sessid", q.user?.sessid ?: ""), "sessid")
        "/bitrix/services/main/ajax.php" -> try { ajax(q) } catch (e: StubError) {
            val errors = JSONArray().put(JSONObject().put("message", e.message))
            json(JSONObject().put("status", "error").put("errors", errors), "error: ${e.message}")
        }
        "/catalog/pro/personal/loyalty" -> q.user?.let {
            val balance = String.format(Locale.US, "%,d", it.balance).replace(',', ' ')
            html("<h1>Бонусная программа</h1><p>${it.name}</p><img src=\"/upload/qr/partners/partner_${it.partnerId}.png\">" +
                "<p>Баланс: <span id=\"partner-balance\">$balance</span> баллов</p>", "balance=$balance")
        } ?: html("<div class=\"not-authorized-message\">Войдите, чтобы увидеть бонусные баллы.</div>", "guest page")
        "/catalog/pro/personal/loyalty/partner_info.php" -> {
            val u = q.user
            if (u != null && q.field("id")?.toIntOrNull() == u.partnerId && !partnerInfoError) {
                json(JSONObject().put("error", false).put("balance", u.balance), "balance=${u.balance}")
            } else {
                json(JSONObject().put("error", true), "not own partner id=${q.field("id")}")
            }
        }
        else -> status(404, "not found")
    }

    private fun ajax(q: Req): Reply {
        q.action = q.query["action"]?.firstOrNull() ?: q.field("action") ?: "-"
        val u = q.user ?: throw StubError("Authorization required")
        if (listOfNotNull(q.field("sessid"), q.r.getHeader("X-Bitrix-Csrf-Token")).none { it == u.sessid }) {
            throw StubError("Invalid csrf token")
        }
        val uploadId = q.field("uploadId").orEmpty()
        return when (q.action.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)) {
            "listRooms" -> {
                val rooms = state.roomsOf(u).map {
                    JSONObject().put("ID", it.id).put("TITLE", it.title).put("DISPLAY_TITLE", it.displayTitle).put("PHOTO", it.photo)
                }
                ok(JSONObject().put("rooms", JSONArray(rooms)), "rooms=${rooms.size}")
            }
            "sendMessage" -> {
                val roomId = q.field("roomId")?.toIntOrNull()
                val ids = q.list("attachments").map { it.toIntOrNull() ?: throw StubError("File $it not found") }
                val id = state.sendMessage(u, roomId, q.field("body").orEmpty(), ids)
                ok(JSONObject().put("messageId", id), "messageId=$id room=$roomId attachments=$ids")
            }
            "uploadAttachment" -> {
                val f = q.files["file"] ?: throw StubError("No file")
                val id = state.storeFile(u, f.filename, f.type, f.bytes)
                ok(JSONObject().put("fileId", id), "fileId=$id bytes=${f.bytes.size}")
            }
            "uploadAttachmentChunk" -> {
                val index = q.field("index")?.toIntOrNull() ?: throw StubError("No chunk index")
                if (state.takeChunkFailure(index)) {
                    // Cut halfway through the answer: OkHttp retries a connection dropped before
                    // the answer on its own, but a broken body reaches the app. Not stored.
                    val cut = MockResponse().setBody("{\"status\":\"success\",\"data\":{}}")
                    return Reply(cut.apply { socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY }, "dropped (chunk $index)")
                }
                val f = q.files["file"] ?: throw StubError("No file")
                val total = q.field("total")?.toIntOrNull() ?: 0
                val type = q.field("type")?.ifBlank { null } ?: f.type
                chunkReply(state.putChunk(u, uploadId, index, total, q.field("name") ?: f.filename, type, f.bytes), "chunk $index/$total")
            }
            "uploadAttachmentChunkStatus" -> chunkReply(state.chunkStatus(u, uploadId), "status")
            "uploadAttachmentChunkFinalize" -> state.finalizeUpload(u, uploadId).let { ok(JSONObject().put("fileId", it), "fileId=$it") }
            else -> throw StubError("Unknown action ${q.action}")
        }
    }

    private fun chunkReply(s: StubState.ChunkState, what: String): Reply {
        val data = JSONObject().put("uploaded", JSONArray(s.uploaded))
        s.fileId?.let { data.put("fileId", it) }
        return ok(data, "$what uploaded=${s.uploaded}" + (s.fileId?.let { " fileId=$it" } ?: ""))
    }

    private fun prices(q: Req): Reply {
        val dir = File(dataDir, "prices")
        return when {
            q.path == "/upload/img/opt/filter.txt" -> serve(dataDir, "filter.txt")
            q.path == "/upload/img/opt/list.php" && priceListPage -> html("<h1>Вход</h1>", "sign-in page")
            q.path == "/upload/img/opt/list.php" -> {
                // Price lists are public: a guest gets the same list. Newest date in the name first.
                val date = Regex("""\d{4}-\d{2}-\d{2}""")
                val list = dir.listFiles().orEmpty().filter { it.isFile && it.extension.lowercase() in setOf("png", "jpg") }
                    .sortedWith(compareByDescending<File> { date.find(it.name)?.value ?: "" }.thenBy { it.name })
                json(JSONArray(list.map { JSONObject().put("file", it.name).put("v", it.lastModified() / 1000) }), "files=${list.size}")
            }
            q.path.startsWith("/upload/img/opt/2/") -> serve(dir, q.path.substringAfterLast('/'))
            else -> status(404, "not found")
        }
    }

    private fun shop(q: Req): Reply = when {
        q.path == "/catalog/pro/app/version.txt" ->
            Reply(MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(state.version), "200 ${state.version}")
        q.path.endsWith("/") -> html("<h1>Каталог</h1><p>${q.user?.name ?: "Гость"}</p>", "page")
        else -> serve(File(dataDir, "files"), q.path.substringAfterLast('/')) // BKPro.apk is there too
    }

    /** A file from [dir] by its bare name, typed by extension; 404 when absent. */
    private fun serve(dir: File, raw: String): Reply {
        val name = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
        val file = File(dir, name)
        if (name.startsWith(".") || '/' in name || '\\' in name || !file.isFile) return status(404, "no file $name")
        val type = TYPES[file.extension.lowercase()] ?: "application/octet-stream"
        return Reply(MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes())), "200 $name ${file.length()} bytes")
    }

    private fun ok(data: JSONObject, outcome: String) =
        json(JSONObject().put("status", "success").put("data", data).put("errors", JSONArray()), outcome)

    private fun json(body: Any, outcome: String, code: Int = 200) = Reply(
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString()),
        "$code $outcome"
    )

    private fun html(body: String, outcome: String) = Reply(
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>$body</body></html>"),
        "200 $outcome"
    )

    private fun status(code: Int, outcome: String) = Reply(MockResponse().setResponseCode(code), "$code $outcome")

    companion object {
        private const val PREFIX = "bkpro:chat.chat."
        private val TYPES = mapOf(
            "pdf" to "application/pdf", "png" to "image/png", "jpg" to "image/jpeg", "txt" to "text/plain; charset=utf-8",
            "html" to "text/html; charset=utf-8", "xls" to "application/vnd.ms-excel",
            "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "apk" to "application/vnd.android.package-archive",
        )

        private fun parseForm(text: String) = HashMap<String, MutableList<String>>().also { map ->
            text.split('&').filter { it.isNotEmpty() }.forEach {
                val key = URLDecoder.decode(it.substringBefore('='), "UTF-8")
                map.getOrPut(key) { mutableListOf() }.add(URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
            }
        }
    }
}
