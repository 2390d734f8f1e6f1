/*
 * Lists the four special effects a Gem can optionally carry.
 */
package com.peltedex

enum class GemSpecial {
    RowClear,
    ColumnClear,
    Bomb,
    ColorClear,
}
