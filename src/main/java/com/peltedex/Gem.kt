/*
 * Holds one gem's id and kind, plus an optional special that defaults to null.
 */
package com.peltedex

data class Gem(
    val id: Long,
    val kind: GemKind,
    val special: GemSpecial? = null,
)
