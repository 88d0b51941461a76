/*
 * Takes content shared from other apps through send intents, lets the user pick a chat from a
 * searchable list, and sends the shared text, files and an optional typed message to that chat
 * through BitrixApiClient. onCreate binds the views, turns the intent into shareFiles and
 * shareTextParts, wires the listeners and then loads the rooms; a tap on a room sets
 * selectedRoomId, which the send and retry buttons need. sendShare uploads and sends on the IO
 * dispatcher. After an interrupted upload it keeps resumeStates, cachedAttachmentIds and
 * resumeStartIndex, so a retry continues where it stopped; success clears them and closes the
 * screen. Text pieces are deduplicated after trimming, removing zero-width characters and
 * collapsing whitespace.
 */
package com.example.bazaklimatapro

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class ShareActivity : AppCompatActivity() {
    private lateinit var statusText: TextView
    private lateinit var loadingStatusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var searchInput: EditText
    internal lateinit var messageInput: EditText
    private lateinit var roomList: ListView
    private lateinit var sendButton: Button
    private lateinit var retryButton: Button
    private lateinit var cancelButton: Button
    private lateinit var openAppButton: Button
    private lateinit var contentContainer: View
    private lateinit var loadingContainer: View
    /**
     * Coroutines launched here start on the main thread, so the view updates inside them need no
     * thread switch.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    internal val api = BitrixApiClient()
    /**
     * The full room list from the server; filteredRooms is what the adapter shows, so list
     * positions index into filteredRooms, not into this list.
     */
    private var rooms: List<Room> = emptyList()
    private var filteredRooms: List<Room> = emptyList()
    /**
     * While this is null, the send and retry click handlers return without doing anything.
     */
    private var selectedRoomId: Int? = null
    internal var shareFiles: List<ShareFile> = emptyList()
    internal var shareTextParts: List<String> = emptyList()
    /**
     * Keyed by the file key from UploadInterruptedException and passed to uploadAttachments on
     * every attempt.
     */
    internal val resumeStates: MutableMap<String, UploadResumeState> = mutableMapOf()
    internal val cachedAttachmentIds: MutableList<Int> = mutableListOf()
    /**
     * The file index at which the next upload attempt starts; it is 0 until an interruption sets
     * it.
     */
    internal var resumeStartIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        statusText = findViewById(R.id.shareStatus)
        loadingStatusText = findViewById(R.id.shareLoadingStatus)
        progressBar = findViewById(R.id.shareProgress)
        searchInput = findViewById(R.id.shareSearch)
        messageInput = findViewById(R.id.shareMessage)
        roomList = findViewById(R.id.shareRoomList)
        sendButton = findViewById(R.id.shareSendButton)
        retryButton = findViewById(R.id.shareRetryButton)
        cancelButton = findViewById(R.id.shareCancelButton)
        openAppButton = findViewById(R.id.shareOpenAppButton)
        contentContainer = findViewById(R.id.shareContent)
        loadingContainer = findViewById(R.id.shareLoading)

        // Pad the root so content stays above system bars and the keyboard
        val root = findViewById<View>(R.id.shareRoot)
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The larger of the two bottom insets wins; for example, a 48 px navigation bar under
            // an 800 px keyboard gives 800 px of bottom padding.
            val bottomInset = maxOf(systemBars.bottom, ime.bottom)
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomInset)
            insets
        }

        sendButton.isEnabled = false
        showRetryState(false)

        // Runs before the rooms load, so shareFiles and shareTextParts are filled before any send
        // can start.
        processShareIntent(intent)

        searchInput.addTextChangedListener(
            SimpleTextWatcher { text -> applyFilter(text) }
        )

        roomList.setOnItemClickListener { _, _, position, _ ->
            val room = filteredRooms.getOrNull(position) ?: return@setOnItemClickListener
            selectedRoomId = room.id
            sendButton.isEnabled = true
            showRetryState(false)
            (roomList.adapter as? RoomAdapter)?.setSelectedRoomId(room.id)
        }

        sendButton.setOnClickListener {
            val roomId = selectedRoomId ?: return@setOnClickListener
            sendShare(roomId)
        }

        retryButton.setOnClickListener {
            val roomId = selectedRoomId ?: return@setOnClickListener
            sendShare(roomId)
        }

        cancelButton.setOnClickListener {
            finish()
        }

        openAppButton.setOnClickListener {
            // The result can be null; the share screen still finishes either way.
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(launchIntent)
            }
            finish()
        }

        loadRooms()
    }

    private fun processShareIntent(intent: Intent) {
        val textParts = mutableListOf<String>()
        val files = mutableListOf<ShareFile>()
        // The body text is added before the subject, and deduplication keeps the first copy, so a
        // subject equal to the text is dropped.
        val textExtra = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (!textExtra.isNullOrBlank()) {
            textParts.add(textExtra)
        }
        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
        if (!subject.isNullOrBlank()) {
            textParts.add(subject)
        }

        // Other actions yield no files, but their text extras are still used.
        when (intent.action) {
            Intent.ACTION_SEND -> {
                val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (uri != null) {
                    files.add(buildShareFile(uri))
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
                uris.forEach { files.add(buildShareFile(it)) }
            }
        }

        shareFiles = files.filter { it.uri != null }
        shareTextParts = uniqueTextParts(textParts)
    }

    private fun buildShareFile(uri: Uri): ShareFile {
        val mime = contentResolver.getType(uri)
        val name = ContentUriHelper.getDisplayName(contentResolver, uri)
            ?: "shared_${System.currentTimeMillis()}"
        val size = ContentUriHelper.getSize(contentResolver, uri)
        return ShareFile(uri, name, mime, size)
    }

    private fun loadRooms() {
        updateStatus("Загрузка чатов…")
        scope.launch {
            try {
                // Unlike in sendShare, the session lookup here runs on the main dispatcher.
                val sessid = api.ensureSessid(this@ShareActivity)
                if (sessid.isBlank()) {
                    showAuthRequired("Войдите в приложении и попробуйте снова.")
                    return@launch
                }
                rooms = api.listRooms(sessid)
                filteredRooms = rooms
                roomList.adapter = RoomAdapter(this@ShareActivity, filteredRooms)
                roomList.choiceMode = ListView.CHOICE_MODE_SINGLE
                updateStatus(if (rooms.isEmpty()) "Чатов нет" else "Выберите чат")
            } catch (e: Exception) {
                showAuthRequired("Не удалось загрузить. Проверьте авторизацию.")
            }
        }
    }

    /**
     * Every change to the search text rebuilds the adapter and clears the selection, because the
     * old positions no longer match the new filtered list. For example, " chat " is trimmed to
     * "chat" and matches "Team Chat" without regard to case; an empty query shows all rooms again.
     */
    private fun applyFilter(query: String) {
        val trimmed = query.trim()
        filteredRooms = if (trimmed.isEmpty()) {
            rooms
        } else {
            rooms.filter { it.displayTitle.contains(trimmed, ignoreCase = true) }
        }
        roomList.adapter = RoomAdapter(this, filteredRooms)
        roomList.choiceMode = ListView.CHOICE_MODE_SINGLE
        selectedRoomId = null
        sendButton.isEnabled = false
        showRetryState(false)
        progressBar.progress = 0
    }

    private fun sendShare(roomId: Int) {
        // The send button is disabled and retry is hidden, so another tap cannot start a second
        // send while this one runs.
        sendButton.isEnabled = false
        showRetryState(false)
        updateStatus("Отправка…")
        setSendingUi(true)
        scope.launch {
            try {
                // Session lookup, uploads and sending run on the IO dispatcher. Progress callbacks
                // wait until the main thread has applied them, so a late one cannot overwrite the
                // result shown below.
                val result = withContext(Dispatchers.IO) {
                    // The session is looked up again on each attempt, so a retry also picks up a
                    // new login.
                    val sessid = api.ensureSessid(this@ShareActivity)
                    if (sessid.isBlank()) {
                        return@withContext SendResult.AuthError
                    }
                    // startIndex and initialIds let the upload skip files that were finished in an
                    // earlier, interrupted attempt.
                    val uploads = api.uploadAttachments(
                        context = this@ShareActivity,
                        sessid = sessid,
                        files = shareFiles,
                        onProgress = { index, total ->
                            runBlocking(Dispatchers.Main) { updateStatus("Файл $index из $total…") }
                        },
                        onChunkProgress = { percent ->
                            runBlocking(Dispatchers.Main) { updateProgress(percent) }
                        },
                        resumeStates = resumeStates,
                        startIndex = resumeStartIndex,
                        initialIds = cachedAttachmentIds
                    )
                    // The typed message goes last, so it is dropped if it matches the shared text;
                    // for example, a shared "Hi" and a typed " Hi " give one "Hi". The remaining
                    // parts are joined with newlines.
                    val userText = messageInput.text?.toString().orEmpty()
                    val text = uniqueTextParts(shareTextParts + listOf(userText))
                        .joinToString("\n")
                        .trim()
                    api.sendMessage(sessid, roomId, text, uploads)
                    SendResult.Success
                }
                when (result) {
                    // The send button is re-enabled, but the content stays hidden because
                    // showAuthRequired swaps the containers; it runs last, so its open-app button
                    // stays shown.
                    SendResult.AuthError -> {
                        sendButton.isEnabled = true
                        showRetryState(false)
                        showAuthRequired("Нет авторизации.")
                    }
                    SendResult.Success -> {
                        // The resume data belongs to this share only, so it is cleared once the
                        // message has been sent.
                        resumeStates.clear()
                        cachedAttachmentIds.clear()
                        resumeStartIndex = 0
                        updateStatus("Отправлено")
                        finish()
                    }
                }
            } catch (e: UploadInterruptedException) {
                // Remember upload progress so a retry continues from the interrupted file
                resumeStates[e.fileKey] = e.state
                cachedAttachmentIds.clear()
                // The cache is replaced, not appended to, so it holds exactly the ids the
                // exception reports as already uploaded. They are passed back as initialIds
                // on retry.
                cachedAttachmentIds.addAll(e.attachmentIds)
                // On the next attempt this index becomes startIndex for uploadAttachments.
                resumeStartIndex = e.fileIndex
                updateStatus("Ошибка отправки. Нажмите «Повторить».")
                sendButton.isEnabled = true
                showRetryState(true)
            } catch (e: Exception) {
                updateStatus("Ошибка отправки: ${e.message ?: e.javaClass.simpleName}")
                sendButton.isEnabled = true
                showRetryState(true)
            }
        }
    }

    /**
     * Both status views are set, so the message shows whichever container is visible.
     */
    internal fun updateStatus(text: String) {
        statusText.text = text
        loadingStatusText.text = text
    }

    internal fun updateProgress(percent: Int) {
        // Values are clamped to the bar's range: 130 becomes 100 and -5 becomes 0.
        progressBar.progress = percent.coerceIn(0, 100)
    }

    /**
     * Swaps the content and loading containers; progress is reset only when leaving the sending
     * state.
     */
    private fun setSendingUi(sending: Boolean) {
        contentContainer.visibility = if (sending) View.GONE else View.VISIBLE
        loadingContainer.visibility = if (sending) View.VISIBLE else View.GONE
        if (!sending) {
            progressBar.progress = 0
        }
    }

    private fun showRetryState(show: Boolean) {
        retryButton.visibility = if (show) View.VISIBLE else View.GONE
        cancelButton.visibility = if (show) View.VISIBLE else View.GONE
        // The open-app button is hidden here in every case; showAuthRequired is the only place
        // that shows it.
        openAppButton.visibility = View.GONE
    }

    /**
     * Reuses the loading container as a message screen, with the progress bar hidden and only the
     * open-app button left.
     */
    private fun showAuthRequired(message: String) {
        updateStatus(message)
        contentContainer.visibility = View.GONE
        loadingContainer.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        retryButton.visibility = View.GONE
        cancelButton.visibility = View.GONE
        openAppButton.visibility = View.VISIBLE
    }

    /**
     * Blank parts are skipped, and the trimmed text of the first part with each normalized form is
     * kept. For example, ["a  b", "a b", " "] gives ["a  b"].
     */
    internal fun uniqueTextParts(parts: List<String>): List<String> {
        val seen = HashSet<String>()
        val result = mutableListOf<String>()
        for (part in parts) {
            val trimmed = part.trim()
            if (trimmed.isEmpty()) continue
            val normalized = normalizeTextForDedup(trimmed)
            if (seen.add(normalized)) {
                result.add(trimmed)
            }
        }
        return result
    }

    // Strips zero-width characters and collapses whitespace so near-identical texts compare equal
    private fun normalizeTextForDedup(text: String): String {
        // The fold removes each of the four characters in turn from the whole text.
        val withoutZero = listOf("\u200B", "\u200C", "\u200D", "\uFEFF").fold(text) { value, token ->
            value.replace(token, "")
        }
        // A no-break space is turned into a plain space first, so it also counts as a word break.
        val normalizedSpaces = withoutZero.replace('\u00A0', ' ')
        // Empty pieces from leading or trailing whitespace are dropped; for example, " a \t\nb "
        // becomes "a b".
        return Regex("\\s+").split(normalizedSpaces).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * The two outcomes the IO block returns; exceptions are handled apart from these in
     * sendShare's catch blocks.
     */
    sealed class SendResult {
        data object Success : SendResult()
        data object AuthError : SendResult()
    }
}
