package com.peltedex

/**
 * Visible only in this file; equality covers title, collection and resourceId together.
 */
private data class ThemeTrack(
    val title: String,
    val collection: String,
    val resourceId: Int,
)
