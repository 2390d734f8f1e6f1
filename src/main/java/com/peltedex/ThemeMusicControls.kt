package com.peltedex

/**
 * Equality includes the lambda fields, which compare by reference, not by behaviour.
 */
private data class ThemeMusicControls(
    val title: String,
    val collection: String,
    val shuffleEnabled: Boolean,
    val previous: () -> Unit,
    val next: () -> Unit,
    val toggleShuffle: () -> Unit,
)
