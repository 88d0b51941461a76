/*
 * Shows a list of image URLs from the launching intent as swipeable, zoomable pages. onCreate
 * reads the list and the start index, gives the list to a RecyclerView adapter set on a
 * ViewPager2, and then moves to the start page. Each page loads its URL into a PhotoView through
 * Glide when it is bound, so only pages near the visible one are loaded.
 */
package com.example.bazaklimatapro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView

/** Pages through the gallery's current list (image_urls), opening at start_index. */
class FullscreenImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_image)

        // A missing extra gives an empty list, so the pager shows no pages instead of failing.
        val urls = intent.getStringArrayListExtra("image_urls").orEmpty()
        val pager = findViewById<ViewPager2>(R.id.viewPager)
        pager.adapter = PageAdapter(urls)
        // This runs after the adapter is set, so the pager already knows how many pages there are.
        // Passing false skips the scroll animation, so the viewer opens straight on the chosen
        // image.
        pager.setCurrentItem(intent.getIntExtra("start_index", 0), false)
    }

    private class PageAdapter(private val urls: List<String>) : RecyclerView.Adapter<PageAdapter.Holder>() {
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val photoView: PhotoView = view.findViewById(R.id.photoView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_fullscreen_image, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Glide.with(view) ties the load to the view's lifecycle. Loading into a recycled
            // holder replaces that holder's earlier request, so an old image does not show up on a
            // new page.
            Glide.with(holder.photoView).load(urls[position]).into(holder.photoView)
        }

        override fun getItemCount(): Int = urls.size
    }
}
