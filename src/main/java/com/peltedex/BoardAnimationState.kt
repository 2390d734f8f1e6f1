/*
 * Describes which board animation is playing, carrying the cells, moves or spawns it needs to
 * draw; None means no animation.
 */
package com.peltedex

sealed interface BoardAnimationState {
    data object None : BoardAnimationState
    data class SwapAnimation(val from: Coordinate, val to: Coordinate) : BoardAnimationState
    /**
     * effects defaults to empty when a clear has no special effects.
     */
    data class ClearBurst(val cells: Set<Coordinate>, val effects: List<SpecialClearEffect> = emptyList()) : BoardAnimationState
    data class GravityFall(val movements: List<GemMovement>) : BoardAnimationState
    data class SpawnDrop(val spawns: List<GemSpawn>) : BoardAnimationState
    data object ShuffleSpin : BoardAnimationState
    data class InvalidSwapShake(val from: Coordinate, val to: Coordinate) : BoardAnimationState
    data object LevelCompleteGlow : BoardAnimationState
    data object LevelFailedDim : BoardAnimationState
}
