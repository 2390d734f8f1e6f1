package com.peltedex

/**
 * File-private, so nothing outside this file can build or read these.
 */
private data class ResultBadgeData(
    val icon: Int,
    val value: String,
    val label: String
)
