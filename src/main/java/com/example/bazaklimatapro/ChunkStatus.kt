package com.example.bazaklimatapro

/** Upload state: indices of uploaded chunks and the file id. */
internal data class ChunkStatus(
    val uploaded: Set<Int>,
    val fileId: Int?
)
