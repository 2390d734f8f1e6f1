/*
 * Names three ways a round can fail: time, no moves, or quitting.
 */
package com.peltedex

enum class FailureReason {
    TimeUp,
    NoValidMoves,
    PlayerQuit
}
