/*
 * Lists the ten ordinary kinds a Gem can have.
 */
package com.peltedex

enum class GemKind {
    Diamond,
    Emerald,
    GoldNugget,
    Heart,
    TearDrop,
    Tri,
    Bolt,
    Orb,
    Star,
    Rune,
    ;
}
