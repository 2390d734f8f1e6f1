/*
 * Lists the four swipe directions, two vertical and two horizontal.
 */
package com.peltedex

enum class SwipeDirection {
    Up,
    Down,
    Left,
    Right,
}
