/*
 * Models gameplay as a closed set of phases. Phases without data are data objects, while the
 * others carry their context: selected or swapped coordinates, cleared cells, gravity movements or
 * spawned gems.
 */
package com.peltedex

/**
 * Because the interface is sealed, a when over it can be exhaustive without an else branch.
 */
sealed interface GameplayPhase {
    data object Idle : GameplayPhase
    data object InitializingBoard : GameplayPhase
    data object EvaluatingBoard : GameplayPhase
    data object ReshufflingBoard : GameplayPhase
    data class GemSelected(val coordinate: Coordinate) : GameplayPhase
    data class Swapping(val from: Coordinate, val to: Coordinate) : GameplayPhase
    data class InvalidSwap(val from: Coordinate, val to: Coordinate) : GameplayPhase
    data class ClearingGems(val clearedCells: Set<Coordinate>) : GameplayPhase
    data class ApplyingGravity(val movements: List<GemMovement>) : GameplayPhase
    data class SpawningGems(val spawns: List<GemSpawn>) : GameplayPhase
    data object CheckingValidMoves : GameplayPhase
    data object CheckingObjectives : GameplayPhase
    data object LevelComplete : GameplayPhase
    data object NoValidMoves : GameplayPhase
    data object TimeUp : GameplayPhase
}
