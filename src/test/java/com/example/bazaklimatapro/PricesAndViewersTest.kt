/*
 * Exercises the price-list gallery, the full-screen image pager and the PDF and XLSX viewers
 * against the stub server and its files. gallery() starts the gallery from its launcher intent,
 * tiles() reads the brand and date of each laid-out tile, and status() waits for a viewer's error
 * line. The tests switch the stub between up, down and serving a page in place of the list to
 * reach the cached and error paths. They compare shared bytes with the stub's own files under
 * stubs/data/files.
 */
package com.example.bazaklimatapro

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.bazaklimatapro.stub.StubServer
import com.github.chrisbanes.photoview.PhotoView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PricesAndViewersTest : ServerTest() {
    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The «Прайсы» launcher entry, once its filter and list have come (from the server or the cache). */
    private fun gallery(): GalleryActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, GalleryActivity::class.java)
        return Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()
    }

    /**
     * Only children that are laid out are read, so the list is what the grid shows, each entry
     * like "Nordair Обновлено: 28.11".
     */
    private fun Activity.tiles() = findViewById<RecyclerView>(R.id.recyclerView).let { grid ->
        (0 until grid.childCount).map { grid.getChildAt(it) }
            .map { "${it.findViewById<TextView>(R.id.brandView).text} ${it.findViewById<TextView>(R.id.dateView).text}" }
    }

    private fun Activity.status(id: Int) = findViewById<TextView>(id).let { v ->
        waitUntil("status") { v.visibility == View.VISIBLE && v.text.startsWith("Не") }
        v.text.toString()
    }

    /** The bytes of the file a share chooser offers. */
    private fun Activity.shared(button: Int): ByteArray = app.contentResolver.openInputStream(sharedUri(button))!!.readBytes()

    @Test
    fun galleryFromLauncherShowsPricesAndFiltersThemByBrand() {
        val a = gallery()
        val spinner = a.findViewById<Spinner>(R.id.galleryFilter)
        // The filter's adapter is set only once the list has arrived, so its presence marks the
        // load as done.
        waitUntil("price list") { spinner.adapter != null }
        idle()

        assertEquals("Прайсы от 01.12", a.findViewById<TextView>(R.id.galleryTitle).text.toString())
        // Position 0 is the show-all entry, so setSelection(2) picks Nordair.
        assertEquals(listOf("Все прайсы", "Frostline", "Nordair", "Polarmax"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        val all = listOf("Frostline Обновлено: 01.12", "Nordair Обновлено: 28.11", "Frostline Обновлено: 20.11")
        assertEquals(all, a.tiles())
        spinner.setSelection(2)
        idle()
        assertEquals(listOf("Nordair Обновлено: 28.11"), a.tiles())
        spinner.setSelection(0)
        idle()
        assertEquals(all, a.tiles())
    }

    @Test
    fun tapOpensFullscreenOnTheFilteredListAtTheTappedImageWhichZooms() {
        val a = gallery()
        val spinner = a.findViewById<Spinner>(R.id.galleryFilter)
        waitUntil("price list") { spinner.adapter != null }
        spinner.setSelection(1) // Frostline
        idle()
        // Taps the second tile of the filtered list.
        a.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1).findViewById<View>(R.id.imageView).performClick()

        val intent = shadowOf(a).nextStartedActivity
        // The intent carries only the filtered list, newest first; the tapped image is at index 1,
        // so the pager opens at 1.
        assertEquals(listOf("prays-page-0042-2026-12-01.png", "prays-page-0042-2026-11-20.png"),
            intent.getStringArrayListExtra("image_urls")!!.map { it.substringAfterLast('/').substringBefore('?') })
        val pager = Robolectric.buildActivity(FullscreenImageActivity::class.java, intent).setup().get()
            .findViewById<ViewPager2>(R.id.viewPager)
        idle()
        assertEquals(2, pager.adapter!!.itemCount)
        assertEquals(1, pager.currentItem)
        // ViewPager2 holds its pages in an internal RecyclerView, its first child.
        val pages = pager.getChildAt(0) as RecyclerView
        val photo = pages.findViewHolderForAdapterPosition(1)!!.itemView as PhotoView
        waitUntil("image") { photo.drawable != null }

        // A double tap zooms to the middle scale, animated.
        val t = SystemClock.uptimeMillis()
        // Two taps 100 ms apart, each held 40 ms, fall within the double-tap timeout.
        for (at in longArrayOf(t, t + 100)) {
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at + 40, MotionEvent.ACTION_UP, 100f, 100f, 0))
        }
        val end = System.currentTimeMillis() + 5_000
        // The zoom is animated, so the loop advances the looper in 16 ms frames with real sleeps
        // until the scale is just under the middle scale or 5 s have passed.
        while (photo.scale < 1.74f && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
        assertTrue("zoomed", photo.scale >= 1.74f)

        // Moving to page 0 binds that page as a PhotoView as well.
        pager.currentItem = 0
        idle()
        assertTrue(pages.findViewHolderForAdapterPosition(0)!!.itemView is PhotoView)
    }

    @Test
    fun galleryOfflineShowsTheCachedListAndWithoutCacheAnError() {
        // With the server down and nothing cached yet, the gallery only shows the error toast.
        StubServer.setDown(true)
        gallery()
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ошибка загрузки изображений и нет кэша", ShadowToast.getTextOfLatestToast())

        StubServer.setDown(false)
        // This successful load fills the cache the next runs depend on.
        val online = gallery().findViewById<Spinner>(R.id.galleryFilter)
        waitUntil("price list") { online.adapter != null }
        StubServer.setPriceListPage(true) // a page instead of the list: the cached list is shown and kept
        gallery()
        waitUntil("cached list") { ShadowToast.getTextOfLatestToast() == "Нет интернета — оффлайн режим" }
        ShadowToast.reset()
        // With the server down again, the title, the filter and the tiles all come back from the
        // cache.
        StubServer.setDown(true)
        val a = gallery()
        waitUntil("offline toast") { ShadowToast.getTextOfLatestToast() == "Нет интернета — оффлайн режим" }
        idle()
        assertEquals("Прайсы от 01.12", a.findViewById<TextView>(R.id.galleryTitle).text.toString())
        // 4 is the show-all entry plus three brands.
        assertEquals(4, a.findViewById<Spinner>(R.id.galleryFilter).count)
        assertEquals(listOf("Frostline Обновлено: 01.12", "Nordair Обновлено: 28.11", "Frostline Обновлено: 20.11"), a.tiles())
    }

    @Test
    fun pdfViewerRendersThePagesCountsThemAndSharesTheFile() {
        val a = viewer(PdfViewerActivity::class.java, "https://shop.example/sample.pdf")
        val pager = a.findViewById<ViewPager2>(R.id.pdf_pager)
        pager.offscreenPageLimit = 1 // the pager binds both pages together, so both render at once
        val counter = a.findViewById<TextView>(R.id.pdf_page_text)
        // The counter is filled once the document has opened.
        waitUntil("document") { counter.text.isNotEmpty() }
        assertEquals("1 / 2", counter.text.toString())

        // The page renders at twice the view's width, in the page's proportions (A6: 297 x 419 pt).
        val pages = pager.getChildAt(0) as RecyclerView
        waitUntil("page images") { (0..1).all { ((pages.getChildAt(it) as? ImageView)?.drawable as? BitmapDrawable)?.bitmap != null } }
        val view = pages.getChildAt(0) as ImageView
        val page = (view.drawable as BitmapDrawable).bitmap
        assertEquals(2 * pages.width, page.width)
        // For a view 300 px wide the bitmap is 600 wide and 600 * 419 / 297 = 846 px high, with
        // integer division.
        assertEquals(419 * page.width / 297, page.height)
        val pixels = IntArray(page.width * page.height).also { page.getPixels(it, 0, page.width, 0, 0, page.width, page.height) }
        // A pixel that differs from the first shows that page content was drawn, not just a blank
        // fill.
        assertTrue("page drawn", pixels.any { it != pixels[0] })

        pager.currentItem = 1
        idle()
        assertEquals("2 / 2", counter.text.toString())
        // The share offers the exact bytes that were downloaded.
        assertArrayEquals(File("stubs/data/files/sample.pdf").readBytes(), a.shared(R.id.pdf_share))
    }

    @Test
    fun xlsxViewerRendersSheetsSearchesAndSharesAndOpensXls() {
        val a = viewer(XlsxViewerActivity::class.java, "https://shop.example/sample.xlsx")
        val web = shadowOf(a.findViewById<WebView>(R.id.xlsx_webview))
        val next = a.findViewById<View>(R.id.xlsx_next)
        val prev = a.findViewById<View>(R.id.xlsx_prev)
        // Both search buttons stay disabled until the workbook has loaded.
        assertTrue(!next.isEnabled && !prev.isEnabled)
        waitUntil("first sheet") { web.lastLoadDataWithBaseURL != null }
        // Each sheet is turned into HTML for loadDataWithBaseURL, with cell text escaped, so a raw
        // "<b>&" shows as &lt;b&gt;&amp;.
        var html = web.lastLoadDataWithBaseURL.data
        fun esc(text: String) = Html.escapeHtml(text)
        assertTrue(html.contains("<h2>${esc("Прайс")}</h2>"))
        assertTrue(html.contains("<td style=\"font-weight:600;font-size:11px;text-align:center;\">${esc("Код")}</td>"))
        // Numbers are right-aligned, and images are embedded inline as base64 PNG data URIs.
        assertTrue(html.contains("<td style=\"font-size:11px;text-align:right;\">31990</td><td><img class=\"cell-img\" src=\"data:image/png;base64,"))
        assertTrue(html.contains("<td style=\"font-size:11px;\">&lt;b&gt;&amp;</td>"))
        val sheets = a.findViewById<Spinner>(R.id.xlsx_sheet_spinner)
        assertEquals(listOf("Прайс", "Остатки"), (0 until sheets.count).map { sheets.getItemAtPosition(it) })
        assertTrue(next.isEnabled && prev.isEnabled)

        sheets.setSelection(1)
        // Sheets are numbered from zero in their HTML ids, so the second sheet is sheet-1.
        waitUntil("second sheet") { web.lastLoadDataWithBaseURL.data.contains("id=\"sheet-1\"") }
        html = web.lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<h2>${esc("Остатки")}</h2>") && html.contains(esc("Москва")))

        val search = a.findViewById<EditText>(R.id.xlsx_search)
        // The query is trimmed and escaped for a single-quoted JS string, so " it's C:\ " becomes
        // it\'s C:\\.
        search.setText(" it's C:\\ ")
        next.performClick()
        assertTrue(web.lastEvaluatedJavascript.contains("var q = 'it\\'s C:\\\\';"))
        // The direction is passed as a literal that the script compares with 'next'.
        assertTrue(web.lastEvaluatedJavascript.contains("if ('next' === 'next')"))
        prev.performClick()
        assertTrue(web.lastEvaluatedJavascript.contains("if ('prev' === 'next')"))
        // A blank query clears the page's search state.
        search.setText(" ")
        next.performClick()
        assertTrue(web.lastEvaluatedJavascript.contains("window.__xlsxFind.q = '';"))
        assertArrayEquals(File("stubs/data/files/sample.xlsx").readBytes(), a.shared(R.id.xlsx_share))

        // The older .xls format opens in the same viewer.
        val xls = shadowOf(viewer(XlsxViewerActivity::class.java, "https://shop.example/sample.xls").findViewById<WebView>(R.id.xlsx_webview))
        waitUntil("xls sheet") { xls.lastLoadDataWithBaseURL != null }
        assertTrue(xls.lastLoadDataWithBaseURL.data.contains("<h2>${esc("Прайс")}</h2>"))
        assertTrue(xls.lastLoadDataWithBaseURL.data.contains("<td style=\"font-size:10px;\">Nordair N-12</td>"))
    }

    @Test
    fun viewersShowTheirErrorTexts() {
        val pdf = PdfViewerActivity::class.java
        val xlsx = XlsxViewerActivity::class.java
        // A blank or empty URL gives the generic text, while a failed load gives a format-specific
        // one.
        assertEquals("Не удалось открыть файл", viewer(pdf, " ").status(R.id.pdf_status))
        assertEquals("Не удалось открыть PDF", viewer(pdf, "https://shop.example/missing.pdf").status(R.id.pdf_status))
        assertEquals("Не удалось открыть файл", viewer(xlsx, "").status(R.id.xlsx_status))
        // XLSX errors add the exception's simple name and message on a second line.
        assertEquals("Не удалось открыть XLSX\nIllegalStateException: HTTP 404",
            viewer(xlsx, "https://shop.example/missing.xlsx").status(R.id.xlsx_status))
        // A PDF passed to the XLSX viewer fails as not being an Office XML file.
        assertTrue(viewer(xlsx, "https://shop.example/sample.pdf").status(R.id.xlsx_status)
            .startsWith("Не удалось открыть XLSX\nNotOfficeXmlFileException: "))
    }
}
