/*
 * Downloads a PDF from the URL in the launching intent into a temp file in the app cache, opens it
 * with PdfRenderer and shows each page as a zoomable image in a ViewPager2. loadPdf downloads and
 * opens the file on the IO dispatcher, then hands the renderer and descriptor to the main thread,
 * where setupPager attaches the adapter and the page counter. Each page view holder renders its
 * page on IO while holding the renderer's lock. onDestroy cancels the shared scope, then closes
 * the renderer and its descriptor. The share button sends the cached file through a FileProvider
 * URI.
 */
package com.example.bazaklimatapro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.github.chrisbanes.photoview.PhotoView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class PdfViewerActivity : AppCompatActivity() {

    companion object {
        /**
         * Key of the string extra holding the PDF URL; the value is trimmed, and a missing or
         * blank one shows an error instead of loading.
         */
        const val EXTRA_URL = "extra_url"
    }

    private lateinit var pager: ViewPager2
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private lateinit var pageText: TextView
    private lateinit var shareButton: ImageButton

    /**
     * Set once the download finishes; shareFile does nothing while it is still null.
     */
    private var cachedFile: File? = null
    private var descriptor: ParcelFileDescriptor? = null
    /**
     * Stored only by the main-thread hand-off in loadPdf, together with descriptor; onDestroy
     * closes both.
     */
    private var renderer: PdfRenderer? = null

    /**
     * Shared by the loader and every page render; SupervisorJob keeps one failed child from
     * cancelling the others, and cancel in onDestroy stops them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        pager = findViewById(R.id.pdf_pager)
        progress = findViewById(R.id.pdf_progress)
        status = findViewById(R.id.pdf_status)
        pageText = findViewById(R.id.pdf_page_text)
        shareButton = findViewById(R.id.pdf_share)

        val url = intent.getStringExtra(EXTRA_URL).orEmpty().trim()
        if (url.isBlank()) {
            showError("Не удалось открыть файл")
            return
        }

        // The share listener is attached only when a URL is present.
        shareButton.setOnClickListener { shareFile() }
        loadPdf(url)
    }

    private fun loadPdf(url: String) {
        showLoading("Загрузка файла…")
        scope.launch(Dispatchers.IO) {
            try {
                val file = downloadToCache(url)
                cachedFile = file
                val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                // If PdfRenderer rejects the file, the descriptor is closed here because nothing
                // else holds it yet; the error then reaches the outer catch.
                val pdfRenderer = try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }

                // NonCancellable lets this block run even if the scope was cancelled meanwhile, so
                // the opened renderer is either stored or closed.
                withContext(Dispatchers.Main + NonCancellable) {
                    // Once the activity is destroyed, what was opened is closed instead of kept.
                    if (isDestroyed) { pdfRenderer.close(); pfd.close(); return@withContext }
                    descriptor = pfd
                    renderer = pdfRenderer
                    setupPager(pdfRenderer)
                    progress.visibility = View.GONE
                    status.visibility = View.GONE
                }
            } catch (e: Exception) {
                // Any failure in download, open or hand-off ends in this one generic message.
                withContext(Dispatchers.Main) {
                    showError("Не удалось открыть PDF")
                }
            }
        }
    }

    /**
     * Blocking network and file I/O, so it is called only from the IO dispatcher. A non-success
     * response is closed and turned into an exception carrying the HTTP code.
     */
    private fun downloadToCache(url: String): File {
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        val resp = client.newCall(request).execute()
        if (!resp.isSuccessful) { resp.close(); throw IllegalStateException("HTTP ${resp.code}") }
        val body = resp.body ?: throw IllegalStateException("empty body")
        // Each call creates a new uniquely named file in the cache directory.
        val out = File.createTempFile("bkpro_pdf_", ".pdf", cacheDir)
        body.byteStream().use { input ->
            out.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        return out
    }

    private fun setupPager(pdfRenderer: PdfRenderer) {
        // The adapter gets the activity scope so its renders stop when the activity is destroyed.
        val adapter = PdfPageAdapter(pdfRenderer, scope)
        pager.adapter = adapter
        updatePageText(0, pdfRenderer.pageCount)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updatePageText(position, pdfRenderer.pageCount)
            }
        })
    }

    private fun updatePageText(position: Int, total: Int) {
        // Positions are zero-based, so index 4 of 12 pages shows "5 / 12".
        pageText.text = "${position + 1} / $total"
    }

    private fun shareFile() {
        val file = cachedFile ?: return
        // The authority is the package name plus ".provider"; getUriForFile throws if no provider
        // with that authority covers the file.
        val uri = FileProvider.getUriForFile(this, "${packageName}.provider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant, the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "Поделиться файлом"))
    }

    private fun showLoading(message: String) {
        progress.visibility = View.VISIBLE
        status.text = message
        status.visibility = View.VISIBLE
    }

    /**
     * Unlike showLoading, this hides the spinner and leaves only the message.
     */
    private fun showError(message: String) {
        progress.visibility = View.GONE
        status.text = message
        status.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending renders are cancelled and a running one is waited for. The renderer is closed
        // before its descriptor because it reads from that descriptor; errors on close are
        // ignored during teardown.
        scope.cancel()
        // Taking the lock waits for a render in progress, so the renderer is never closed while a
        // page is open.
        renderer?.let { r -> synchronized(r) { try { r.close() } catch (_: Exception) {} } }
        try { descriptor?.close() } catch (_: Exception) {}
    }

    private class PdfPageAdapter(
        private val renderer: PdfRenderer,
        private val scope: CoroutineScope,
    ) : RecyclerView.Adapter<PdfPageViewHolder>() {
        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): PdfPageViewHolder {
            // Each page view fills the pager and supports pinch zoom.
            val imageView = PhotoView(parent.context).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                )
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setZoomable(true)
            }
            return PdfPageViewHolder(imageView)
        }

        override fun onBindViewHolder(holder: PdfPageViewHolder, position: Int) {
            holder.bind(renderer, position, scope)
        }

        /**
         * The page count of the open document drives the number of pager items.
         */
        override fun getItemCount(): Int = renderer.pageCount
    }

    private class PdfPageViewHolder(private val imageView: ImageView) : RecyclerView.ViewHolder(imageView) {
        fun bind(renderer: PdfRenderer, pageIndex: Int, scope: CoroutineScope) {
            // Marks the page this holder now shows; a finished render is applied only if the tag
            // still matches, so a recycled holder never shows a stale page.
            imageView.tag = pageIndex
            // Reset pinch-to-zoom state when a view is recycled for another page.
            (imageView as? PhotoView)?.setScale(1f, false)
            // Clears the previous page's bitmap until the new one is ready.
            imageView.setImageBitmap(null)

            // Posting defers the work until after layout so the width is known; a width of zero
            // skips rendering and leaves the page blank.
            imageView.post {
                val targetWidth = imageView.width
                if (targetWidth <= 0) return@post

                scope.launch(Dispatchers.IO) {
                    // PdfRenderer allows one open page at a time, so renders of the pages the
                    // pager binds take turns; none starts once the activity is destroyed.
                    val bmp = synchronized(renderer) {
                        // Checked inside the lock so a render that waited for the lock does not
                        // start after cancellation.
                        ensureActive()
                        val page = renderer.openPage(pageIndex)
                        // Renders at twice the view width for sharper zoom: a 1080 px view and a
                        // 612 x 792 page give width 2160, scale about 3.53 and height 2795.
                        var targetWidthPx = (targetWidth * 2f).toInt().coerceAtLeast(1)
                        var scale = targetWidthPx.toFloat() / page.width.toFloat()
                        var targetHeightPx = (page.height.toFloat() * scale).toInt().coerceAtLeast(1)

                        // Caps both sides at 4096 px while keeping the aspect ratio: a 612 x 1584
                        // page wanting 2160 x 5590 gets scale 4096/1584, about 2.59, giving
                        // roughly 1582 x 4096.
                        if (targetWidthPx > 4096 || targetHeightPx > 4096) {
                            val maxScaleW = 4096f / page.width.toFloat()
                            val maxScaleH = 4096f / page.height.toFloat()
                            scale = minOf(maxScaleW, maxScaleH)
                            targetWidthPx = (page.width.toFloat() * scale).toInt().coerceAtLeast(1)
                            targetHeightPx = (page.height.toFloat() * scale).toInt().coerceAtLeast(1)
                        }

                        val bmp = Bitmap.createBitmap(
                            targetWidthPx,
                            targetHeightPx,
                            Bitmap.Config.ARGB_8888,
                        )
                        // The matrix maps page units to bitmap pixels using the same scale on both
                        // axes.
                        val matrix = Matrix().apply { postScale(scale, scale) }
                        page.render(bmp, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // Closing the page before leaving the lock lets the next waiting render
                        // open its page.
                        page.close()
                        bmp
                    }

                    withContext(Dispatchers.Main) {
                        if (imageView.tag == pageIndex) {
                            imageView.setImageBitmap(bmp)
                        }
                    }
                }
            }
        }
    }
}
