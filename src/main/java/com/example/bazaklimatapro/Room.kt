package com.example.bazaklimatapro

private data class Room(
    val id: Int,
    val displayTitle: String,
    val photo: String
)
