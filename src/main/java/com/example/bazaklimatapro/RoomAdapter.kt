/*
 * Builds the rows of a ListView of rooms. Each row shows the room title, then either the room
 * photo cropped to a circle or up to two initials, and a radio button that is checked when the
 * room id equals the selected id. Changing the selection redraws every row, so at most one row
 * stays checked.
 */
package com.example.bazaklimatapro

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.bumptech.glide.Glide

/** Chat rooms for ShareActivity's list: title, photo or initials, and the selected room's check. */
internal class RoomAdapter(
    private val context: Context,
    private val rooms: List<Room>
) : BaseAdapter() {
    /**
     * Null means no room is selected, so no row is checked.
     */
    private var selectedRoomId: Int? = null

    fun setSelectedRoomId(id: Int?) {
        selectedRoomId = id
        // Redrawing every row is how the old row loses its check and the new one gains it.
        notifyDataSetChanged()
    }

    override fun getCount(): Int = rooms.size

    override fun getItem(position: Int): Room = rooms[position]

    override fun getItemId(position: Int): Long = rooms[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Rows are recycled, so every view state below is set on each call, in both branches.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_share_room, parent, false)
        val room = rooms[position]
        view.findViewById<TextView>(R.id.shareRoomTitle).text = room.displayTitle
        val avatar = view.findViewById<ImageView>(R.id.shareRoomAvatar)
        val initials = view.findViewById<TextView>(R.id.shareRoomInitials)
        if (room.photo.isNotBlank()) {
            avatar.visibility = View.VISIBLE
            initials.visibility = View.GONE
            Glide.with(context).load(room.photo).circleCrop().into(avatar)
        } else {
            // Clearing the avatar cancels a photo load the recycled row started earlier, so that
            // photo cannot land in the hidden avatar.
            Glide.with(context).clear(avatar)
            avatar.visibility = View.GONE
            initials.visibility = View.VISIBLE
            // Example: "Иван Петров Сидоров" gives "ИП". Extra spaces produce blank pieces, which
            // are filtered out. A blank title gives empty initials.
            initials.text = room.displayTitle.split(' ')
                .filter { it.isNotBlank() }
                .take(2)
                .joinToString("") { it.take(1).uppercase() }
        }
        view.findViewById<RadioButton>(R.id.shareRoomCheck).isChecked = room.id == selectedRoomId
        return view
    }
}
