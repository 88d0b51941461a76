/*
 * Robolectric tests of ShareActivity. Each test starts the activity with an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent carrying text or file URIs, picks a room from its list and taps
 * Send. It then checks what StubServer received (message body, sender, attachment ids, stored
 * names and bytes) and what the screen shows. SharedFiles is registered before each test under the
 * authority shared.files and serves files from the test's cache dir by their absolute path. Tests
 * first save a session cookie with signIn, then use waitUntil, which runs the main looper while
 * uploads run on other threads.
 */
package com.example.bazaklimatapro

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.example.bazaklimatapro.stub.StubServer
import java.io.File
import java.io.FilterInputStream
import java.io.RandomAccessFile
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Another app's files as its provider hands them to a share sheet: content://shared.files/<path>. */
class SharedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * The URI path is the file's absolute path, because contentUri appends it right after the
     * authority. The mode argument is ignored, so every file opens read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Builds a one-row cursor over exactly the requested columns. OpenableColumns.SIZE gets the
     * file length and any other column gets the file name, so a DISPLAY_NAME query for price.pdf
     * yields "price.pdf".
     */
    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?) =
        File(uri.path!!).let { f -> MatrixCursor(projection).apply { addRow(projection!!.map { if (it == OpenableColumns.SIZE) f.length() else f.name }) } }
    /**
     * Writes are not supported: nothing is inserted and zero rows are reported as changed or
     * deleted.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest : ServerTest() {
    private val big = 10 * 1024 * 1024 + 1 // just over the chunking threshold: chunks of 5 MiB, 5 MiB, 1 byte

    @Before
    fun registerProvider() { Robolectric.setupContentProvider(SharedFiles::class.java, "shared.files") }

    /**
     * Creates cacheDir/shared if needed and fills the file with random bytes. A truncated,
     * reordered or mixed-up upload therefore fails the byte comparisons.
     */
    private fun sharedFile(name: String, size: Int) =
        File(app.cacheDir, "shared").apply { mkdirs() }.resolve(name).apply { writeBytes(Random.nextBytes(size)) }

    private fun contentUri(f: File) = Uri.parse("content://shared.files" + f.absolutePath)

    private fun text(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    private fun files(vararg uris: Uri) = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*uris))

    /**
     * setup() takes the activity through creation to a resumed, visible state, so its loading
     * starts at once.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()

    private fun <T : View> ShareActivity.v(id: Int) = findViewById<T>(id)
    private val ShareActivity.status get() = v<TextView>(R.id.shareLoadingStatus).text.toString()
    private val ShareActivity.list get() = v<ListView>(R.id.shareRoomList)
    /**
     * getView with a null convertView binds a fresh row for position i. Assertions therefore read
     * what the adapter produces, whether or not the ListView has laid that row out.
     */
    private fun ShareActivity.row(i: Int) = list.adapter.getView(i, null, list)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps the room with [title] once the list is loaded, then Send. */
    private fun ShareActivity.sendTo(title: String) {
        // The list loads asynchronously. first() throws if no row has the title, which makes a
        // misspelled room fail loudly.
        waitUntil("rooms") { (list.adapter?.count ?: 0) > 0 }
        val i = (0 until list.adapter.count).first { row(it).text(R.id.shareRoomTitle) == title }
        // Passes the adapter's own item id, as a real tap would, so the activity's selection sees
        // the room's id.
        list.performItemClick(row(i), i, list.adapter.getItemId(i))
        v<View>(R.id.shareSendButton).performClick()
    }

    @Test
    fun roomsShowTitleWithPhotoOrInitialsAndSearchFiltersAndClearsTheSelection() {
        signIn()
        val a = start(text("x"))
        // The first row's photo loads asynchronously, so the test waits for the drawable before it
        // checks the row layout.
        waitUntil("photo") { a.list.getChildAt(0)?.findViewById<ImageView>(R.id.shareRoomAvatar)?.drawable != null }
        assertEquals("Выберите чат", a.v<TextView>(R.id.shareStatus).text)
        assertEquals(listOf("Борис Смирнов", "Отдел продаж"), (0..1).map { a.row(it).text(R.id.shareRoomTitle) })
        // A row shows either the photo or the initials: the first row hides its initials and the
        // second, which has no photo, hides its avatar.
        assertEquals(View.GONE, a.row(0).findViewById<View>(R.id.shareRoomInitials).visibility)
        assertEquals(View.GONE, a.row(1).findViewById<View>(R.id.shareRoomAvatar).visibility)
        assertEquals("ОП", a.row(1).text(R.id.shareRoomInitials))
        // Item id 102 is the room that the other tests read through StubServer.messages(102).
        a.list.performItemClick(a.row(1), 1, 102)
        assertTrue(a.v<View>(R.id.shareSendButton).isEnabled)

        // Filtering leaves one row, and changing the query drops the earlier selection, so Send is
        // disabled again even though the same room is still listed.
        a.v<TextView>(R.id.shareSearch).text = " продаж"
        assertEquals(1, a.list.adapter.count)
        assertEquals("Отдел продаж", a.row(0).text(R.id.shareRoomTitle))
        assertFalse(a.v<View>(R.id.shareSendButton).isEnabled)
    }

    @Test
    fun noCookiesOrAFailedLoadLeaveOnlyTheSignInMessageAndOpenAppAndNoRoomsSaySo() {
        val a = start(text("x"))
        val open = a.v<View>(R.id.shareOpenAppButton)
        waitUntil("sign-in message") { open.visibility == View.VISIBLE }
        assertEquals("Войдите в приложении и попробуйте снова.", a.status)
        // Besides the message and the button, the content, progress bar, retry and cancel views
        // all stay hidden.
        for (id in listOf(R.id.shareContent, R.id.shareProgress, R.id.shareRetryButton, R.id.shareCancelButton)) {
            assertEquals(View.GONE, a.v<View>(id).visibility)
        }
        open.performClick()
        val launch = a.packageManager.getLaunchIntentForPackage(a.packageName)
        assertNotNull(launch)
        // The open-app button starts the package's launch activity and finishes the share screen.
        assertEquals(launch!!.component, shadowOf(a).nextStartedActivity.component)
        assertTrue(a.isFinishing)

        signIn()
        StubServer.setDown(true)
        val b = start(text("x"))
        waitUntil("failed load") { b.v<View>(R.id.shareOpenAppButton).visibility == View.VISIBLE }
        assertEquals("Не удалось загрузить. Проверьте авторизацию.", b.status)

        StubServer.setDown(false)
        signIn("PHPSESSID=stub-sess-vera-21") // a seeded user in no room
        val c = start(text("x"))
        waitUntil("empty list") { c.list.adapter != null }
        assertEquals("Чатов нет", c.v<TextView>(R.id.shareStatus).text)

        val auth = app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        // Prefs are cleared and Anna signed in again, so d loads her rooms and not the room-less
        // user's.
        auth.edit().clear().commit()
        signIn()
        val d = start(text("x"))
        waitUntil("rooms") { (d.list.adapter?.count ?: 0) > 0 }
        // The cookie disappears only after the rooms are shown, so the failure comes from the send
        // itself and not from loading.
        auth.edit().remove("cookies").commit() // signed out meanwhile
        d.sendTo("Отдел продаж")
        waitUntil("sign-in message") { d.status == "Нет авторизации." }
        assertEquals(View.VISIBLE, d.v<View>(R.id.shareOpenAppButton).visibility)
    }

    @Test
    fun sharedTextSubjectAndTypedMessageAreDeduplicatedJoinedAndSent() {
        signIn()
        val a = start(
            text(" Daikin FTXM35R  https://shop.example/catalog/pro/ftxm35r/ ")
                .putExtra(Intent.EXTRA_SUBJECT, "Daikin\u00A0FTXM35R\u200B https://shop.example/catalog/pro/ftxm35r/")
        )
        a.messageInput.setText("Нужна цена\n")
        a.sendTo("Отдел продаж")
        waitUntil("sent") { a.isFinishing }
        val m = StubServer.messages(102).single()
        assertEquals("Daikin FTXM35R  https://shop.example/catalog/pro/ftxm35r/\nНужна цена", m.body)
        // The message comes from Anna and carries no attachments.
        assertEquals(Seed.ANNA_UID to emptyList<Int>(), m.fromUid to m.attachments)
    }

    @Test
    fun smallFilesGoWholeABigOneInChunksAndTheMessageCarriesEveryId() {
        signIn()
        val sent = listOf(sharedFile("price.pdf", 3000), sharedFile("photo.jpg", 5000), sharedFile("video.mp4", big))
        // The big one is streamed, as through a pipe: each read gives at most 64 KiB.
        shadowOf(app.contentResolver).registerInputStreamSupplier(contentUri(sent[2])) {
            object : FilterInputStream(sent[2].inputStream()) {
                /**
                 * Each read is capped at 65536 bytes, so filling a 5 MiB chunk takes many reads,
                 * and an uploader that assumes one read fills its buffer would store short chunks.
                 */
                override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 65536))
            }
        }
        val a = start(files(contentUri(sent[0]), Uri.fromFile(sent[1]), contentUri(sent[2])))
        a.sendTo("Борис Смирнов")
        // Uploading over 10 MiB can take longer than waitUntil's 10 s default.
        waitUntil("sent", 30_000) { a.isFinishing }
        val ids = StubServer.messages(101).single().attachments
        assertEquals(3, ids.size)
        // Attachment ids follow the order of the shared URIs, so zipping them pairs each id with
        // its source file.
        ids.zip(sent).forEach { (id, f) ->
            val stored = StubServer.file(id)!!
            assertEquals(f.name, stored.name)
            assertArrayEquals(f.readBytes(), stored.bytes)
        }
    }

    @Test
    fun aFileSharedFromThePdfViewerArrivesWholeAndStaysInTheViewer() {
        signIn()
        val pdf = viewer(PdfViewerActivity::class.java, "https://shop.example/sample.pdf")
        waitUntil("document") { pdf.findViewById<TextView>(R.id.pdf_page_text).text.isNotEmpty() }
        val a = start(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf.sharedUri(R.id.pdf_share)))
        a.sendTo("Отдел продаж")
        waitUntil("sent") { a.isFinishing }
        // Exactly one cached copy with the bkpro_pdf_ prefix must remain, and its name is the name
        // the server stored.
        val kept = app.cacheDir.listFiles { f -> f.name.startsWith("bkpro_pdf_") }!!.single()
        val stored = StubServer.file(StubServer.messages(102).single().attachments.single())!!
        val bytes = File("stubs/data/files/sample.pdf").readBytes()
        assertEquals(kept.name, stored.name)
        assertArrayEquals(bytes, stored.bytes)
        assertArrayEquals(bytes, kept.readBytes())
    }

    @Test
    fun retryResumesTheChunkedUploadKeepsEarlierIdsAndSendsOnce() {
        signIn()
        val sent = listOf(sharedFile("a.txt", 100), sharedFile("b.bin", big))
        val a = start(files(contentUri(sent[0]), contentUri(sent[1])))
        StubServer.failChunkOnce(1)
        a.sendTo("Отдел продаж")
        val retry = a.v<View>(R.id.shareRetryButton)
        waitUntil("retry", 30_000) { retry.visibility == View.VISIBLE }
        assertEquals("Ошибка отправки. Нажмите «Повторить».", a.status)
        // No message is posted while an attachment is still missing.
        assertTrue(StubServer.messages(102).isEmpty())
        StubServer.failChunkOnce(0) // the server holds chunk 0: sending it again would fail
        retry.performClick()
        waitUntil("sent", 30_000) { a.isFinishing }
        // Ids [1, 2] show that a.txt was not uploaded again on retry and that b.bin, resumed,
        // became file 2. Only one message is sent.
        assertEquals(listOf(1, 2), StubServer.messages(102).single().attachments)
        assertArrayEquals(sent[1].readBytes(), StubServer.file(2)!!.bytes)
    }

    @Test
    fun statusCountsTheFilesAndTheBarFollowsTheChunks() {
        signIn()
        val a = start(files(contentUri(sharedFile("a.txt", 100)), contentUri(sharedFile("b.bin", big))))
        val bar = a.v<ProgressBar>(R.id.shareProgress)
        a.sendTo("Отдел продаж")
        // One main-thread task at a time, noting each state the screen shows.
        val seen = mutableListOf<Pair<String, Int>>()
        // Runs one main-thread task at a time instead of idling the looper, so no short-lived
        // state is skipped. A state is recorded only when it differs from the previous one.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30_000
        while (!a.isFinishing && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            (a.status to bar.progress).let { if (seen.lastOrNull() != it) seen.add(it) }
        }
        val file2 = "Файл 2 из 2…"
        assertEquals(
            listOf("Отправка…" to 0, "Файл 1 из 2…" to 0, file2 to 0, file2 to 33, file2 to 66, "Отправлено" to 66),
            seen
        )
    }

    @Test
    fun aFileOver200MiBStopsWithAnErrorAndRetry() {
        signIn()
        val huge = File(app.cacheDir, "huge.iso")
        // setLength makes a file of 200 MiB + 1 = 209715201 bytes without writing data.
        RandomAccessFile(huge, "rw").use { it.setLength(200L * 1024 * 1024 + 1) } // sparse
        val a = start(Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(huge)))
        a.sendTo("Отдел продаж")
        waitUntil("error") { a.v<View>(R.id.shareRetryButton).visibility == View.VISIBLE }
        assertEquals("Ошибка отправки: too_large", a.status)
        // The oversize error posts no message.
        assertTrue(StubServer.messages(102).isEmpty())
    }
}
