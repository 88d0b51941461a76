/*
 * Downloads a spreadsheet from the URL passed in the launching intent, caches it, and shows one
 * sheet at a time as an HTML table in a WebView, with sheet switching, in-page text search and
 * sharing of the cached file. onCreate wires the views and listeners and calls loadWorkbook, which
 * fetches the file on an IO coroutine, reads the sheet names and hands them to the spinner before
 * rendering sheet 0. Each render reopens the cached file through withWorkbook and turns cells,
 * styles and anchored pictures into HTML, which is loaded on the main thread. Search runs as
 * injected JavaScript that keeps its match list in a window object, so it works only once a page
 * is loaded. cachedFile, sheetTitles and currentSheetIndex are shared state read by the spinner,
 * render and share paths.
 */
package com.example.bazaklimatapro

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.apache.poi.hssf.usermodel.HSSFClientAnchor
import org.apache.poi.hssf.usermodel.HSSFPicture
import org.apache.poi.hssf.usermodel.HSSFSheet
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.openxml4j.opc.OPCPackage
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFClientAnchor
import org.apache.poi.xssf.usermodel.XSSFPicture
import org.apache.poi.xssf.usermodel.XSSFSheet

class XlsxViewerActivity : AppCompatActivity() {

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private lateinit var sheetSpinner: Spinner
    private lateinit var searchInput: EditText
    private lateinit var prevButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var shareButton: ImageButton
    /**
     * Stays null until the download finishes, so renderSheet and shareFile do nothing before that.
     */
    private var cachedFile: File? = null
    /**
     * Index of the sheet last requested; the spinner listener compares against it so that choosing
     * the sheet already shown does not render again.
     */
    private var currentSheetIndex: Int = 0
    private var sheetTitles: List<String> = emptyList()
    private var renderJob: Job? = null
    /**
     * Only ever white here; buildHtml turns it into the CSS page background.
     */
    private var backgroundColor: Int = Color.WHITE
    private var systemDark: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xlsx_viewer)

        root = findViewById(R.id.xlsx_root)
        webView = findViewById(R.id.xlsx_webview)
        progress = findViewById(R.id.xlsx_progress)
        status = findViewById(R.id.xlsx_status)
        sheetSpinner = findViewById(R.id.xlsx_sheet_spinner)
        searchInput = findViewById(R.id.xlsx_search)
        prevButton = findViewById(R.id.xlsx_prev)
        nextButton = findViewById(R.id.xlsx_next)
        shareButton = findViewById(R.id.xlsx_share)

        // JavaScript is required because search and highlighting run through evaluateJavascript.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // A scale of 0 lets the WebView pick its default, which together with the wide viewport
        // and overview mode fits wide tables to the screen.
        webView.setInitialScale(0)

        systemDark = isSystemDark()
        backgroundColor = Color.WHITE
        webView.setBackgroundColor(backgroundColor)

        // A missing extra becomes an empty string and takes the error path; in that case the
        // share, search and spinner listeners below are never installed.
        val url = intent.getStringExtra(EXTRA_URL)
            ?.trim()
            .orEmpty()
        if (url.isBlank()) {
            showError("Не удалось открыть файл")
            return
        }
        shareButton.setOnClickListener { shareFile() }

        // Controls stay disabled until a sheet is rendered: enableSearchUi turns the arrows back
        // on and setupSheetSpinner enables the spinner.
        sheetSpinner.isEnabled = false
        prevButton.isEnabled = false
        nextButton.isEnabled = false
        applyThemeToSearch(systemDark)
        applyThemeToStatus(systemDark)

        // Only the keyboard's search action runs a forward search; other actions return false so
        // the default handling still happens.
        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(forward = true)
                true
            } else {
                false
            }
        }
        prevButton.setOnClickListener { performSearch(forward = false) }
        nextButton.setOnClickListener { performSearch(forward = true) }

        loadWorkbook(url)
    }

    /**
     * Runs on an IO coroutine not tied to the activity. Order matters: the StAX setup must precede
     * any parsing, and the sheet titles must be in place before the spinner is built and sheet 0
     * is rendered.
     */
    private fun loadWorkbook(url: String) {
        showLoading("Загрузка файла…")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                configurePoiStax()
                val cached = downloadToCache(url)
                cachedFile = cached
                withContext(Dispatchers.Main) {
                    progress.visibility = View.GONE
                    status.visibility = View.GONE
                }
                val titles = readSheetTitles(cached)
                withContext(Dispatchers.Main) {
                    sheetTitles = titles
                    setupSheetSpinner()
                    renderSheet(0)
                }
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) {
                    showError("Не удалось открыть XLSX", describeError(t))
                }
            }
        }
    }

    /**
     * Invalid indexes and calls made before the download finishes return without changing the UI.
     */
    private fun renderSheet(index: Int) {
        val cached = cachedFile ?: return
        if (index < 0 || index >= sheetTitles.size) return
        currentSheetIndex = index
        showLoading("Загрузка листа…")
        // A render still running for an earlier choice is cancelled, so it cannot replace this one.
        renderJob?.cancel()
        renderJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // The cached file is parsed again on every render, so switching sheets costs a
                // full workbook open.
                val html = buildHtml(cached, backgroundColor, index)
                withContext(Dispatchers.Main) {
                    progress.visibility = View.GONE
                    status.visibility = View.GONE
                    // The base URL is null and pictures are embedded as data URIs. A new page also
                    // starts with a fresh window, so any earlier window.__xlsxFind search state is
                    // gone.
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                    enableSearchUi()
                }
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) {
                    showError("Не удалось открыть XLSX", describeError(t))
                }
            }
        }
    }

    /**
     * The titles are copied into a plain list because the workbook is closed when withWorkbook
     * returns.
     */
    private fun readSheetTitles(file: File): List<String> {
        return withWorkbook(file) { workbook ->
            val sheets = ArrayList<String>(workbook.numberOfSheets)
            for (i in 0 until workbook.numberOfSheets) {
                sheets.add(workbook.getSheetAt(i).sheetName)
            }
            sheets
        }
    }

    /**
     * Points POI's StAX factory properties at the Woodstox classes only where a property is unset
     * or blank, so a value set elsewhere is kept; it must run before any workbook is opened.
     */
    private fun configurePoiStax() {
        if (System.getProperty("org.apache.poi.javax.xml.stream.XMLEventFactory").isNullOrBlank()) {
            System.setProperty(
                "org.apache.poi.javax.xml.stream.XMLEventFactory",
                "com.ctc.wstx.stax.WstxEventFactory",
            )
        }
        if (System.getProperty("org.apache.poi.javax.xml.stream.XMLInputFactory").isNullOrBlank()) {
            System.setProperty(
                "org.apache.poi.javax.xml.stream.XMLInputFactory",
                "com.ctc.wstx.stax.WstxInputFactory",
            )
        }
        if (System.getProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory").isNullOrBlank()) {
            System.setProperty(
                "org.apache.poi.javax.xml.stream.XMLOutputFactory",
                "com.ctc.wstx.stax.WstxOutputFactory",
            )
        }
    }

    /**
     * Makes a blocking OkHttp call, so it must run off the main thread. A non-2xx reply closes the
     * response and throws, for example "HTTP 404". Each call creates a new temp file in cacheDir;
     * the .xlsx suffix is only a name, because withWorkbook detects the format from the file
     * header.
     */
    private fun downloadToCache(url: String): File {
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IllegalStateException("HTTP ${response.code}")
        }
        val body = response.body ?: throw IllegalStateException("empty body")
        val file = File.createTempFile("bkpro_xlsx_", ".xlsx", cacheDir)
        body.byteStream().use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output) }
        }
        return file
    }

    /**
     * The mask drops the alpha byte before formatting, e.g. Color.WHITE 0xFFFFFFFF becomes
     * 0xFFFFFF and then "#FFFFFF". The static CSS defines the find-hit and find-active classes
     * that the search script toggles.
     */
    private fun buildHtml(file: File, background: Int, sheetIndex: Int): String {
        val sb = StringBuilder(65536)
        val bgHex = String.format("#%06X", 0xFFFFFF and background)
        sb.append(
            """
            <!doctype html>
            <html>
            <head>
              <meta charset="utf-8"/>
              <meta name="viewport" content="width=device-width, initial-scale=1, minimum-scale=0.4, maximum-scale=5, user-scalable=yes"/>
              <style>
                :root { color-scheme: light; }
                body { margin: 0; font-family: -apple-system, Roboto, Arial, sans-serif; background: $bgHex; color: #0f172a; }
                .sheet { padding: 16px; border-bottom: 1px solid #d9dee7; }
                h2 { font-size: 16px; margin: 0 0 12px; color: #0b1220; }
                .table-wrap { overflow: visible; border: 1px solid #d9dee7; border-radius: 10px; background: #ffffff; }
                table { border-collapse: collapse; width: max-content; min-width: 100%; }
                td, th { border: 1px solid #d9dee7; padding: 6px 8px; font-size: 13px; color: #0f172a; white-space: pre-wrap; max-width: 720px; word-break: break-word; }
                tr:nth-child(even) td { background: #f5f7fb; }
                td.find-hit { background: #ffe08a !important; color: #111827 !important; }
                td.find-active { outline: 2px solid #f97316; }
                .cell-img { max-width: 100%; height: auto; display: block; margin-top: 6px; border-radius: 6px; }
              </style>
            </head>
            <body>
            """.trimIndent(),
        )

        // Only the requested sheet is converted, and the workbook is closed before the closing
        // tags are appended.
        withWorkbook(file) { workbook ->
            appendSheetHtml(workbook, sheetIndex, sb)
        }

        sb.append("</body></html>")
        return sb.toString()
    }

    private fun appendSheetHtml(
        workbook: Workbook,
        sheetIndex: Int,
        sb: StringBuilder,
    ) {
        val formatter = DataFormatter()
        // If no evaluator can be made, cells are formatted without formula evaluation.
        val evaluator = try {
            workbook.creationHelper.createFormulaEvaluator()
        } catch (_: Throwable) {
            null
        }
        val pictures = extractPictures(workbook, sheetIndex)
        val sheet = workbook.getSheetAt(sheetIndex)
        val sheetName = Html.escapeHtml(sheet.sheetName)
        // lastCellNum is one past the last cell index, so it serves as an exclusive bound: a row
        // whose last cell is in column C (index 2) gives 3. Rows without cells report a negative
        // value and never raise the maximum.
        var maxCols = 0
        for (row in sheet) {
            val last = row.lastCellNum.toInt()
            if (last > maxCols) maxCols = last
        }
        sb.append("<div class=\"sheet\" id=\"sheet-").append(sheetIndex).append("\">")
        sb.append("<h2>").append(sheetName).append("</h2>")
        sb.append("<div class=\"table-wrap\"><table>")
        val lastRow = sheet.lastRowNum
        // A negative lastRowNum skips the row loop and leaves an empty table under the sheet
        // title.
        if (lastRow >= 0) {
            // Every row index is visited, and absent rows or cells produce empty td elements, so
            // each tr has exactly maxCols cells.
            for (rIndex in 0..lastRow) {
                val row = sheet.getRow(rIndex)
                sb.append("<tr>")
                for (cIndex in 0 until maxCols) {
                    val cell = row?.getCell(cIndex)
                    val text = if (cell == null) {
                        ""
                    } else {
                        // A formatting failure in one cell gives empty text instead of aborting
                        // the whole sheet.
                        runCatching {
                            evaluator?.let { formatter.formatCellValue(cell, it) }
                                ?: formatter.formatCellValue(cell)
                        }.getOrDefault("")
                    }
                    // The style string is assembled only from the fixed CSS fragments in
                    // buildCellStyle and is written into the attribute as is, while cell text is
                    // HTML-escaped below.
                    val style = cell?.let { buildCellStyle(it) }.orEmpty()
                    sb.append("<td")
                    if (style.isNotBlank()) {
                        sb.append(" style=\"").append(style).append("\"")
                    }
                    sb.append(">")
                    sb.append(Html.escapeHtml(text))
                    // Pictures are keyed by their top-left anchor cell; several pictures on one
                    // cell are appended in the order they were found.
                    val images = pictures[CellKey(rIndex, cIndex)]
                    if (!images.isNullOrEmpty()) {
                        for (src in images) {
                            sb.append("<img class=\"cell-img\" src=\"")
                                .append(src)
                                .append("\" alt=\"\"/>")
                        }
                    }
                    sb.append("</td>")
                }
                sb.append("</tr>")
            }
        }
        sb.append("</table></div></div>")
    }

    /**
     * For XSSF sheets it walks the drawing's shapes and for HSSF sheets the patriarch's children,
     * keeping only pictures that have a client anchor and picture data. Other sheet types, or a
     * sheet without a drawing, give an empty map. Each picture becomes a base64 data URI with no
     * line breaks, so it can sit inside an HTML attribute.
     */
    private fun extractPictures(workbook: Workbook, sheetIndex: Int): Map<CellKey, List<String>> {
        val result = LinkedHashMap<CellKey, MutableList<String>>()
        val sheet = workbook.getSheetAt(sheetIndex)
        if (sheet is XSSFSheet) {
            val drawing = sheet.drawingPatriarch ?: return result
            for (shape in drawing.shapes) {
                val picture = shape as? XSSFPicture ?: continue
                val anchor = picture.anchor as? XSSFClientAnchor ?: continue
                val row = anchor.row1
                val col = anchor.col1.toInt()
                val data = picture.pictureData?.data ?: continue
                // A missing extension falls back to png, and mimeFromExtension also maps unknown
                // extensions to image/png.
                val ext = picture.pictureData?.suggestFileExtension() ?: "png"
                val mime = mimeFromExtension(ext)
                val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
                val src = "data:$mime;base64,$base64"
                result.getOrPut(CellKey(row, col)) { ArrayList() }.add(src)
            }
        } else if (sheet is HSSFSheet) {
            val drawing = sheet.drawingPatriarch ?: return result
            for (shape in drawing.children) {
                val picture = shape as? HSSFPicture ?: continue
                val anchor = picture.anchor as? HSSFClientAnchor ?: continue
                val row = anchor.row1
                val col = anchor.col1.toInt()
                val data = picture.pictureData?.data ?: continue
                val ext = picture.pictureData?.suggestFileExtension() ?: "png"
                val mime = mimeFromExtension(ext)
                val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
                val src = "data:$mime;base64,$base64"
                result.getOrPut(CellKey(row, col)) { ArrayList() }.add(src)
            }
        }
        return result
    }

    // Opens .xls (OLE2) or .xlsx (OOXML) depending on the file header.
    private inline fun <T> withWorkbook(file: File, block: (Workbook) -> T): T {
        // The stream is marked before the header check and reset afterwards, so POI still receives
        // the file from byte 0. The workbook and filesystem are closed when the block returns, so
        // a block must return data copied out of the workbook, as the strings built by its callers
        // are.
        return BufferedInputStream(FileInputStream(file), 8192).use { input ->
            input.mark(8)
            val isPoi = POIFSFileSystem.hasPOIFSHeader(input)
            input.reset()
            if (isPoi) {
                POIFSFileSystem(input).use { fs ->
                    HSSFWorkbook(fs).use { workbook -> block(workbook) }
                }
            } else {
                OPCPackage.open(input).use { pkg ->
                    WorkbookFactory.create(pkg).use { workbook -> block(workbook) }
                }
            }
        }
    }

    private fun mimeFromExtension(ext: String): String {
        return when (ext.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "bmp" -> "image/bmp"
            "webp" -> "image/webp"
            else -> "image/png"
        }
    }

    /**
     * Translates a subset of the POI cell style into inline CSS. The default cases (GENERAL
     * horizontal and BOTTOM vertical alignment) emit nothing, which keeps the attribute short. Any
     * fill pattern other than none becomes white, and any border style becomes the same thin grey
     * line. The font height is written as a px number, e.g. 11 points gives "font-size:11px;".
     */
    private fun buildCellStyle(cell: Cell): String {
        val style = cell.cellStyle ?: return ""
        val font = cell.sheet.workbook.getFontAt(style.fontIndex)

        val sb = StringBuilder()
        if (font.bold) sb.append("font-weight:600;")
        if (font.italic) sb.append("font-style:italic;")
        if (font.fontHeightInPoints > 0) {
            sb.append("font-size:").append(font.fontHeightInPoints.toInt()).append("px;")
        }
        val align = style.alignmentEnum
        if (align != HorizontalAlignment.GENERAL) {
            sb.append("text-align:")
                .append(
                    when (align) {
                        HorizontalAlignment.LEFT -> "left"
                        HorizontalAlignment.CENTER -> "center"
                        HorizontalAlignment.RIGHT -> "right"
                        HorizontalAlignment.JUSTIFY -> "justify"
                        else -> "left"
                    },
                )
                .append(";")
        }
        val vAlign = style.verticalAlignmentEnum
        if (vAlign != VerticalAlignment.BOTTOM) {
            sb.append("vertical-align:")
                .append(
                    when (vAlign) {
                        VerticalAlignment.TOP -> "top"
                        VerticalAlignment.CENTER -> "middle"
                        // Vertical JUSTIFY has no CSS equivalent here and is shown as middle.
                        VerticalAlignment.JUSTIFY -> "middle"
                        else -> "bottom"
                    },
                )
                .append(";")
        }
        // This overrides the pre-wrap white-space rule from the page stylesheet for cells marked
        // to wrap.
        if (style.wrapText) {
            sb.append("white-space:normal;")
        }
        if (style.fillPatternEnum != FillPatternType.NO_FILL) {
            sb.append("background:#ffffff;")
        }

        if (style.borderBottomEnum != BorderStyle.NONE) sb.append("border-bottom:1px solid #d9dee7;")
        if (style.borderTopEnum != BorderStyle.NONE) sb.append("border-top:1px solid #d9dee7;")
        if (style.borderLeftEnum != BorderStyle.NONE) sb.append("border-left:1px solid #d9dee7;")
        if (style.borderRightEnum != BorderStyle.NONE) sb.append("border-right:1px solid #d9dee7;")
        return sb.toString()
    }

    /**
     * An empty workbook leaves the spinner disabled with no adapter. The initial selection is set
     * without animation before the listener is attached. If a callback for the sheet already shown
     * still arrives, the equality check ignores it, so sheet 0 is not rendered twice.
     */
    private fun setupSheetSpinner() {
        if (sheetTitles.isEmpty()) {
            sheetSpinner.isEnabled = false
            return
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sheetTitles)
        sheetSpinner.adapter = adapter
        sheetSpinner.isEnabled = true
        sheetSpinner.setSelection(currentSheetIndex, false)
        sheetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long,
            ) {
                if (position == currentSheetIndex) return
                renderSheet(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>) = Unit
        }
    }

    /**
     * Only the arrow buttons are toggled; the search field accepts input the whole time.
     */
    private fun enableSearchUi() {
        prevButton.isEnabled = true
        nextButton.isEnabled = true
    }

    /**
     * A blank query clears the highlights instead of searching. Backslashes are escaped before
     * quotes so the query fits in a single-quoted JS string: a'b becomes a\'b. Escaping quotes
     * first would then double the backslashes just added. The script rescans every td
     * case-insensitively by innerText only when the query changes. A repeated query just moves the
     * index and wraps around: with 3 matches, "next" goes 0, 1, 2, 0 and "prev" from 0 goes to 2.
     */
    private fun performSearch(forward: Boolean) {
        val query = searchInput.text?.toString()?.trim().orEmpty()
        if (query.isBlank()) {
            clearHighlights()
            return
        }
        val direction = if (forward) "next" else "prev"
        val js = """
            (function(){
                var q = '${query.replace("\\", "\\\\").replace("'", "\\'")}';
                if (!window.__xlsxFind) {
                    window.__xlsxFind = {q: '', items: [], idx: -1};
                }
                var st = window.__xlsxFind;
                if (st.q !== q) {
                    st.q = q;
                    for (var k=0;k<st.items.length;k++){
                        st.items[k].classList.remove('find-hit');
                        st.items[k].classList.remove('find-active');
                    }
                    st.items = [];
                    st.idx = -1;
                    var cells = document.querySelectorAll('td');
                    var lower = q.toLowerCase();
                    for (var i=0;i<cells.length;i++){
                        var t = (cells[i].innerText || '').toLowerCase();
                        if (t.indexOf(lower) !== -1) {
                            st.items.push(cells[i]);
                            cells[i].classList.add('find-hit');
                        }
                    }
                }
                if (st.items.length === 0) { return '0'; }
                if ('$direction' === 'next') { st.idx = (st.idx + 1) % st.items.length; }
                else { st.idx = (st.idx - 1 + st.items.length) % st.items.length; }
                for (var j=0;j<st.items.length;j++){
                    st.items[j].classList.remove('find-active');
                }
                var el = st.items[st.idx];
                el.classList.add('find-active');
                el.scrollIntoView({behavior:'smooth', block:'center', inline:'center'});
                return String(st.items.length);
            })();
        """.trimIndent()
        // The script's return value, the match count, is not read because the callback is null.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Resetting q as well as the items makes the next search rescan the page even if the query is
     * the same.
     */
    private fun clearHighlights() {
        webView.evaluateJavascript("""
            (function(){
                if (!window.__xlsxFind || !window.__xlsxFind.items) return;
                for (var j=0;j<window.__xlsxFind.items.length;j++){
                    window.__xlsxFind.items[j].classList.remove('find-hit');
                    window.__xlsxFind.items[j].classList.remove('find-active');
                }
                window.__xlsxFind.items = [];
                window.__xlsxFind.idx = -1;
                window.__xlsxFind.q = '';
            })();
        """.trimIndent(), null)
    }

    /**
     * Shares the cached file through a FileProvider whose authority is the package name plus
     * ".provider", with read permission granted to the receiving app. The MIME type is always the
     * xlsx type, whatever the file's real format.
     */
    private fun shareFile() {
        val file = cachedFile ?: return
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            putExtra(Intent.EXTRA_STREAM, uri)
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
     * The detail is appended on its own line only when it is present and not blank.
     */
    private fun showError(message: String, detail: String? = null) {
        progress.visibility = View.GONE
        status.text = if (detail.isNullOrBlank()) message else "$message\n$detail"
        status.visibility = View.VISIBLE
    }

    /**
     * Data class equality lets a (row, column) pair from the render loop find the pictures stored
     * under the same anchor.
     */
    private data class CellKey(val row: Int, val col: Int)

    companion object {
        /**
         * Intent extra that carries the URL of the spreadsheet to download.
         */
        const val EXTRA_URL = "extra_url"
    }

    /**
     * Walks to the deepest cause in the chain, stopping if a cause refers to itself. It returns
     * the class name alone, or the name plus the message cut to 200 characters; a 250-character
     * message keeps its first 200 characters followed by "…".
     */
    private fun describeError(error: Throwable): String {
        var cur: Throwable = error
        while (cur.cause != null && cur.cause !== cur) {
            cur = cur.cause!!
        }
        val name = cur::class.java.simpleName
        val msg = cur.message?.trim().orEmpty()
        return if (msg.isBlank()) name else "$name: ${msg.take(200)}${if (msg.length > 200) "…" else ""}"
    }

    /**
     * When the attribute references a color resource (resourceId is not 0), that resource is
     * loaded. Otherwise the raw value in data is used, and the fallback is used only when the
     * attribute cannot be resolved.
     */
    private fun resolveThemeColor(attr: Int, fallback: Int): Int {
        val tv = TypedValue()
        val resolved = theme.resolveAttribute(attr, tv, true)
        if (!resolved) return fallback
        return if (tv.resourceId != 0) {
            getColor(tv.resourceId)
        } else {
            tv.data
        }
    }

    /**
     * In dark mode fixed slate colors are used; in light mode the theme's primary text, hint and
     * background colors are used, with fixed fallbacks.
     */
    private fun applyThemeToSearch(isDark: Boolean) {
        val textColor = if (isDark) Color.parseColor("#e5e7eb") else resolveThemeColor(android.R.attr.textColorPrimary, Color.BLACK)
        val hintColor = if (isDark) Color.parseColor("#94a3b8") else resolveThemeColor(android.R.attr.textColorHint, 0xFF666666.toInt())
        val bg = if (isDark) Color.parseColor("#1e293b") else resolveThemeColor(android.R.attr.colorBackground, Color.WHITE)
        searchInput.setTextColor(textColor)
        searchInput.setHintTextColor(hintColor)
        searchInput.backgroundTintList = ColorStateList.valueOf(bg)
    }

    private fun applyThemeToStatus(isDark: Boolean) {
        val color = Color.parseColor(if (isDark) "#cbd5f5" else "#334155")
        status.setTextColor(color)
    }

    /**
     * True only when the night bits of the current configuration's uiMode equal UI_MODE_NIGHT_YES.
     */
    private fun isSystemDark(): Boolean =
        (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES

    private fun isDarkColor(color: Int): Boolean {
        val r = Color.red(color) / 255.0
        val g = Color.green(color) / 255.0
        val b = Color.blue(color) / 255.0
        val fr = if (r <= 0.03928) r / 12.92 else ((r + 0.055) / 1.055).pow(2.4)
        val fg = if (g <= 0.03928) g / 12.92 else ((g + 0.055) / 1.055).pow(2.4)
        val fb = if (b <= 0.03928) b / 12.92 else ((b + 0.055) / 1.055).pow(2.4)
        val luminance = 0.2126 * fr + 0.7152 * fg + 0.0722 * fb
        return luminance < 0.5
    }
}
