/*
 * Holds a room's numeric id, display title and photo string as an immutable value.
 */
package com.example.bazaklimatapro

internal data class Room(
    val id: Int,
    val displayTitle: String,
    val photo: String
)
