/*
 * Shows a two-column grid of price-list images, each tagged with a brand name and a day.month
 * date, plus a spinner that filters the grid by brand. One coroutine downloads a text map from
 * numeric brand IDs to names, then a JSON list of image files, and turns each entry into a URL,
 * brand and date triple. It then switches to the main thread to set the title, the spinner and the
 * adapter. Both downloads are saved in shared preferences, and when the list step throws, the
 * saved copies are parsed the same way to show the grid offline. Tapping a tile opens
 * FullscreenImageActivity with the URLs of the list on screen and the tapped index.
 */
package com.example.bazaklimatapro

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class GalleryActivity : AppCompatActivity() {
    /**
     * Runs on the IO dispatcher so the blocking URL reads stay off the main thread; every view
     * update inside it is wrapped in withContext(Dispatchers.Main).
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {

        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Получаем контроллер системных панелей
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // The WindowInsetsControllerCompat calls are used from API 30 (R) up; older versions get
        // the legacy fullscreen flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Скрываем статус-бар (время сверху)
            controller.hide(WindowInsetsCompat.Type.statusBars())
            // Панели появляются временно по свайпу
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // Для старых версий Android 10 и ниже
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        val title = findViewById<TextView>(R.id.galleryTitle)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // Each entry is (image URL, brand name or empty string, DD.MM date or empty string); it is
        // filled on the IO thread and read by the spinner listener and the adapters on the main
        // thread.
        val imagesWithBrands = mutableListOf<Triple<String, String, String>>()
        // Maps a brand ID string from filter.txt to its display name; it stays empty when neither
        // the download nor the cache supplies the filter, and then every brand name is empty.
        val brandMap = mutableMapOf<String, String>()
        val prefs = getSharedPreferences("gallery_cache", Context.MODE_PRIVATE)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val emptyView = findViewById<View>(R.id.emptyView)
        recyclerView.layoutManager = GridLayoutManager(this, 2)

        val spinner = findViewById<Spinner>(R.id.galleryFilter)

        // The work is cancelled when the activity is destroyed, so no callback on Main touches its
        // views afterwards.
        scope.launch {
            // 1. ФИЛЬТРЫ
            try {
                // The filter is its own try block: if it fails, the list still loads but every
                // brand lookup misses. The raw text is saved before it is parsed.
                val text = URL("https://prices-portal.example/upload/img/opt/filter.txt").readText()
                prefs.edit().putString("cached_filter", text).apply()
                // Matches lines like "12 - Name", where group 1 is the ID "12" and group 2 the
                // name; other lines are skipped, and a repeated ID keeps its last name.
                val regex = Regex("^(\\d+)\\s*-\\s*(.+)$")
                text.lines().forEach { line ->
                    regex.matchEntire(line)?.let { brandMap[it.groupValues[1].trim()] = it.groupValues[2].trim() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // 2. СПИСОК ПРАЙСОВ
            try {
                // Sends the portal cookies held in the WebView cookie store with the request, or
                // an empty header when there are none.
                val cookies = CookieManager.getInstance().getCookie("https://prices-portal.example") ?: ""
                val connection = (URL("https://prices-portal.example/upload/img/opt/list.php").openConnection() as HttpURLConnection).apply {
                    setRequestProperty("Cookie", cookies)
                }
                // The list is cached only once it has parsed, so a body that fails in JSONArray
                // (an error or login page) never replaces a good cache.
                val jsonRaw = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }

                val array = JSONArray(jsonRaw)
                imagesWithBrands.clear()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val fileName = obj.getString("file")
                    val version = obj.getLong("v")
                    // Takes the four digits after "prays-page-" as the brand ID, so a name
                    // containing prays-page-0042 looks up "0042"; no match or no mapping gives an
                    // empty brand.
                    val brandId = Regex("prays-page-(\\d{4})").find(fileName)?.groupValues?.get(1)
                    val brandName = brandId?.let { brandMap[it] } ?: ""
                    // Turns the first YYYY-MM-DD in the file name into DD.MM by slicing characters
                    // 8–9 and 5–6; a name without such a date gives an empty string.
                    val dateStr = Regex("(\\d{4}-\\d{2}-\\d{2})").find(fileName)?.groupValues?.get(1)
                        ?.let { "${it.substring(8, 10)}.${it.substring(5, 7)}" } ?: ""
                    // The v value is appended as a query, so each new version has a different URL
                    // and therefore a different Glide cache key.
                    imagesWithBrands.add(Triple("https://prices-portal.example/upload/img/opt/2/$fileName?v=$version", brandName, dateStr))
                }
                prefs.edit().putString("cached_json", jsonRaw).apply()

                if (array.length() > 0) {
                    // The title date comes from the first entry in server order; an empty list or
                    // a first name without a date leaves the title unchanged.
                    val firstDate = Regex("(\\d{4}-\\d{2}-\\d{2})").find(array.getJSONObject(0).getString("file"))?.groupValues?.get(1)
                    firstDate?.let {
                        val latestDate = "${it.substring(8, 10)}.${it.substring(5, 7)}"
                        withContext(Dispatchers.Main) { title.text = "Прайсы от $latestDate" }
                    }
                }

                // Position 0 is the all-prices item; distinct() merges IDs that share a name, so
                // picking that name shows the images of all those IDs.
                val brandList = listOf("Все прайсы") + brandMap.values.distinct()
                withContext(Dispatchers.Main) {
                    val adapter = ArrayAdapter(this@GalleryActivity, R.layout.spinner_item, brandList)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spinner.adapter = adapter
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            val selected = brandList[position]
                            // The all-prices item passes the whole list; any other item keeps only
                            // triples whose brand name equals it exactly.
                            val filtered = if (selected == "Все прайсы") imagesWithBrands else imagesWithBrands.filter { it.second == selected }
                            recyclerView.adapter = ImageAdapter(filtered)
                        }
                        override fun onNothingSelected(parent: AdapterView<*>) {}
                    }
                    spinner.setSelection(0)
                    // An empty list swaps the grid for emptyView; otherwise the full list is set
                    // again here, matching the all-prices item at position 0.
                    if (imagesWithBrands.isEmpty()) { emptyView.visibility = View.VISIBLE; recyclerView.visibility = View.GONE }
                    else { emptyView.visibility = View.GONE; recyclerView.visibility = View.VISIBLE; recyclerView.adapter = ImageAdapter(imagesWithBrands) }
                }
            } catch (e: Exception) {
                // Any exception from the request, the JSON parse or a missing "file" or "v" key
                // lands here; brandMap may already hold the downloaded filter, and the cached
                // entries are merged into it.
                e.printStackTrace()
                // Нет сети — берём фильтры и список из кэша
                val cachedFilter = prefs.getString("cached_filter", null)
                if (cachedFilter != null) {
                    val regex = Regex("^(\\d+)\\s*-\\s*(.+)$")
                    cachedFilter.lines().forEach { line -> regex.matchEntire(line)?.let { brandMap[it.groupValues[1].trim()] = it.groupValues[2].trim() } }
                }
                val cachedJson = prefs.getString("cached_json", null)
                if (cachedJson != null) {
                    // Only a list that parsed is cached, so this parse reads a good body.
                    val array = JSONArray(cachedJson)
                    // Drops any triples the online loop added before it threw, so the grid holds
                    // only the cached list.
                    imagesWithBrands.clear()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val fileName = obj.getString("file")
                        val version = obj.getLong("v")
                        val brandId = Regex("prays-page-(\\d{4})").find(fileName)?.groupValues?.get(1)
                        val brandName = brandId?.let { brandMap[it] } ?: ""
                        val dateStr = Regex("(\\d{4}-\\d{2}-\\d{2})").find(fileName)?.groupValues?.get(1)?.let { "${it.substring(8, 10)}.${it.substring(5, 7)}" } ?: ""
                        imagesWithBrands.add(Triple("https://prices-portal.example/upload/img/opt/2/$fileName?v=$version", brandName, dateStr))
                    }
                    if (array.length() > 0) {
                        val firstDate = Regex("(\\d{4}-\\d{2}-\\d{2})").find(array.getJSONObject(0).getString("file"))?.groupValues?.get(1)
                        firstDate?.let {
                            val latestDate = "${it.substring(8, 10)}.${it.substring(5, 7)}"
                            withContext(Dispatchers.Main) { title.text = "Прайсы от $latestDate" }
                        }
                    }
                    val brandList = listOf("Все прайсы") + brandMap.values.distinct()
                    withContext(Dispatchers.Main) {
                        val adapter = ArrayAdapter(this@GalleryActivity, R.layout.spinner_item, brandList)
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        spinner.adapter = adapter
                        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                                val selected = brandList[position]
                                val filtered = if (selected == "Все прайсы") imagesWithBrands else imagesWithBrands.filter { it.second == selected }
                                recyclerView.adapter = ImageAdapter(filtered)
                            }
                            override fun onNothingSelected(parent: AdapterView<*>) {}
                        }
                        spinner.setSelection(0)
                        if (imagesWithBrands.isEmpty()) { emptyView.visibility = View.VISIBLE; recyclerView.visibility = View.GONE }
                        else { emptyView.visibility = View.GONE; recyclerView.visibility = View.VISIBLE; recyclerView.adapter = ImageAdapter(imagesWithBrands) }
                        // This offline toast shows only when a cached list exists; with none, the
                        // longer error toast below is shown and the grid is left empty.
                        Toast.makeText(this@GalleryActivity, "Нет интернета — оффлайн режим", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    withContext(Dispatchers.Main) { Toast.makeText(this@GalleryActivity, "Ошибка загрузки изображений и нет кэша", Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * Binds each triple to an item_image tile; it receives the filtered list, so positions and the
     * URLs sent on tap refer to that subset.
     */
    class ImageAdapter(private val images: List<Triple<String, String, String>>) : RecyclerView.Adapter<ImageAdapter.ViewHolder>() {
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(R.id.imageView)
            val brandView: TextView = view.findViewById(R.id.brandView)
            val dateView: TextView = view.findViewById(R.id.dateView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val context = holder.imageView.context
            val (imageUrl, brand, date) = images[position]

            // DiskCacheStrategy.ALL keeps both the downloaded source and the center-cropped result
            // on disk.
            Glide.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(holder.imageView)

            holder.brandView.text = brand
            // An empty date still shows the label, with nothing after it.
            holder.dateView.text = "Обновлено: $date"

            holder.imageView.setOnClickListener {
                val intent = Intent(context, FullscreenImageActivity::class.java)
                // Sends every URL of this adapter's list, with the tapped position as start_index,
                // so the full-screen view opens on the tapped image within the same filtered set.
                intent.putStringArrayListExtra("image_urls", ArrayList(images.map { it.first }))
                intent.putExtra("start_index", position)
                context.startActivity(intent)
            }
        }

        override fun getItemCount(): Int = images.size
    }
}
