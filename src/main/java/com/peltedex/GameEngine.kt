/*
 * Runs match-three rules on a Board grid of BoardRows by BoardColumns cells and never changes its
 * input: each operation copies the cells and returns a new Board. The results chain together. swap
 * produces a candidate board, findMatchResults groups matched runs and picks specials, and
 * resolveClear expands those groups through chained special activations into cells to clear and
 * gems to create. clearAndCreate applies them, applyGravity and spawn refill the grid, and
 * findValidMove checks that a move remains. The only state shared across calls is the injected
 * Random and the gem id counter, so each gem this engine creates gets a distinct id.
 */
package com.peltedex

import kotlin.random.Random

/**
 * Passing a seeded Random makes board generation and spawning reproducible, since every random
 * choice goes through it.
 */
class GameEngine(
    private val random: Random = Random.Default,
) {
    /**
     * Handed out and incremented by createGem, so ids start at 1 and rise by one for each new gem,
     * including gems made as specials.
     */
    private var nextId = 1L

    /**
     * Fills cells in row-major order, so the two left and two upper neighbours of each cell are
     * already chosen and randomGemExcluding can block kinds that would form a run of three.
     */
    fun createBoard(gemKinds: List<GemKind> = defaultGemKinds): Board {
        var board: Board
        // Regenerate until the board starts without matches but with at least one playable move.
        do {
            // The grid is BoardRows rows of BoardColumns columns, indexed cells[row][col].
            val cells = List(BoardRows) { MutableList<Gem?>(BoardColumns) { null } }
            repeat(BoardRows) { row ->
                repeat(BoardColumns) { col ->
                    cells[row][col] = randomGemExcluding(cells, row, col, gemKinds)
                }
            }
            board = Board(cells)
        } while (findMatches(board).isNotEmpty() || !hasValidMove(board))
        return board
    }

    /**
     * Exchanges the two cells, whether gems or nulls, without checking adjacency or whether a
     * match results; coordinates outside the grid throw IndexOutOfBoundsException. findValidMove
     * uses it to test hypothetical swaps.
     */
    fun swap(
        board: Board,
        from: Coordinate,
        to: Coordinate,
    ): Board {
        val cells = board.mutableCells()
        val moving = cells[from.row][from.col]
        cells[from.row][from.col] = cells[to.row][to.col]
        cells[to.row][to.col] = moving
        return Board(cells)
    }

    /**
     * Flattens all match groups into one set of coordinates in discovery order, so a cell shared
     * by a horizontal and a vertical run appears once.
     */
    fun findMatches(board: Board): Set<Coordinate> =
        findMatchResults(board).flatMapTo(linkedSetOf()) { it.cells }

    /**
     * Turns raw runs into connected groups: runs of the same kind that touch or cross merge into
     * one MatchResult. For example, an L made of a horizontal three and a vertical three sharing a
     * corner becomes one group of five cells. Each group also gets the special to create, if any,
     * and where to put it; a cell of preferredSpecialCoordinates that lies in the group wins
     * placement.
     */
    fun findMatchResults(
        board: Board,
        preferredSpecialCoordinates: Set<Coordinate> = emptySet(),
    ): List<MatchResult> {
        val runs = findMatchRuns(board)
        if (runs.isEmpty()) {
            return emptyList()
        }

        val matchedCells = runs.flatMapTo(linkedSetOf()) { it.cells }
        val remaining = matchedCells.toMutableSet()
        val groups = mutableListOf<MatchResult>()

        while (remaining.isNotEmpty()) {
            val start = remaining.first()
            val kind = kindAt(board, start.row, start.col) ?: continue
            val group = linkedSetOf<Coordinate>()
            val pending = ArrayDeque<Coordinate>()
            pending += start
            // Cells leave remaining when they are queued, not when they are processed, so no cell
            // is enqueued twice.
            remaining -= start

            // Flood-fill the connected matched cells of the same kind.
            while (pending.isNotEmpty()) {
                val cell = pending.removeFirst()
                group += cell
                // Only same-kind neighbours join, so adjacent runs of different kinds stay
                // separate groups even though both are in remaining.
                val adjacentMatches = cell.neighbors().filter {
                    it in remaining && kindAt(board, it.row, it.col) == kind
                }
                adjacentMatches.forEach { adjacent ->
                    remaining -= adjacent
                    pending += adjacent
                }
            }

            // Runs are contiguous and of one kind, so any run that touches the group lies wholly
            // inside it.
            val groupRuns = runs.filter { run -> run.cells.any { it in group } }
            // A group that already holds a special gem gets no new special; the existing special
            // activates in resolveClear instead.
            val groupHasSpecial = group.any { board.cells[it.row][it.col]?.special != null }
            val special = if (groupHasSpecial) {
                null
            } else {
                specialFor(
                    groupRuns,
                    group,
                )
            }
            val coordinate = if (special != null) {
                chooseSpecialCoordinate(
                    group = group,
                    runs = groupRuns,
                    preferredSpecialCoordinates = preferredSpecialCoordinates,
                )
            } else {
                null
            }

            groups += MatchResult(
                cells = group,
                kind = kind,
                specialCoordinate = coordinate,
                specialToCreate = special,
            )
        }

        return groups
    }

    /**
     * Works out the full effect of a set of matches: which specials fire, which extra cells their
     * blasts reach, which new specials survive, and a message. forcedSpecialTargets activates
     * specials that were swapped rather than matched, mapping each one to the kind a ColorClear
     * should target.
     */
    fun resolveClear(
        board: Board,
        matchResults: List<MatchResult>,
        forcedSpecialTargets: Map<Coordinate, GemKind?> = emptyMap(),
    ): BoardClearResolution {
        val normalMatchCells = matchResults.flatMapTo(linkedSetOf()) { it.cells }
        val activatedSpecialCoordinates = linkedSetOf<Coordinate>()
        val specialClearCells = linkedSetOf<Coordinate>()
        val specialClearEffects = mutableListOf<SpecialClearEffect>()
        activatedSpecialCoordinates += forcedSpecialTargets.keys.filter {
            gemAt(board, it)?.special != null
        }
        // Both matched specials and forced ones activate, and the linked set keeps each coordinate
        // once.
        activatedSpecialCoordinates += normalMatchCells.filter { gemAt(board, it)?.special != null }

        // Specials hit by another special's clear are chained in while the set grows.
        var index = 0
        // Walks the set by index because it keeps growing. For example, a RowClear whose row holds
        // a Bomb adds the Bomb, which is processed on a later pass and may add further specials.
        // Each coordinate activates at most once.
        while (index < activatedSpecialCoordinates.size) {
            val source = activatedSpecialCoordinates.elementAt(index)
            val activation = activationFor(
                board = board,
                origin = source,
                targetKind = forcedSpecialTargets[source],
            )
            specialClearCells += activation.cells
            activation.effect?.let(specialClearEffects::add)
            // Checks every accumulated blast cell, not only the cells of this activation.
            activatedSpecialCoordinates += specialClearCells.filter {
                it !in activatedSpecialCoordinates && gemAt(board, it)?.special != null
            }
            index += 1
        }

        val matchCellsToClear = normalMatchCells + specialClearCells
        // A match creates its special only if none of its cells fired a special and its target
        // cell is not hit by a blast, so a special is never created on a cell a blast clears.
        val specialCreations = matchResults.mapNotNull { match ->
            val specialCoordinate = match.specialCoordinate ?: return@mapNotNull null
            val specialToCreate = match.specialToCreate ?: return@mapNotNull null
            if (match.cells.none { it in activatedSpecialCoordinates } && specialCoordinate !in specialClearCells) {
                SpecialCreation(specialCoordinate, createGem(match.kind, specialToCreate))
            } else {
                null
            }
        }
        val creationCoordinates = specialCreations.map { it.coordinate }.toSet()
        // Creation cells are left out of the clear, so the matched gem there is replaced by the
        // new special rather than emptied, yet they still count toward scoreCellCount. Example: a
        // horizontal four that makes a RowClear clears 3 cells but scores 4.
        val cellsToClear = matchCellsToClear - creationCoordinates

        // Picks one message by priority: activations come before creations, and within each,
        // ColorClear comes before Bomb, which comes before row or column clears.
        val specialMessage = when {
            activatedSpecialCoordinates.any { gemAt(board, it)?.special == GemSpecial.ColorClear } -> "Color clear"
            activatedSpecialCoordinates.any { gemAt(board, it)?.special == GemSpecial.Bomb } -> "Bomb clear"
            activatedSpecialCoordinates.any {
                gemAt(board, it)?.special == GemSpecial.RowClear || gemAt(board, it)?.special == GemSpecial.ColumnClear
            } -> "Line clear"
            specialCreations.any { it.gem.special == GemSpecial.ColorClear } -> "Orb created"
            specialCreations.any { it.gem.special == GemSpecial.Bomb } -> "Bomb created"
            specialCreations.any {
                it.gem.special == GemSpecial.RowClear || it.gem.special == GemSpecial.ColumnClear
            } -> "Bolt created"
            else -> null
        }

        return BoardClearResolution(
            cellsToClear = cellsToClear,
            specialCreations = specialCreations,
            scoreCellCount = matchCellsToClear.size,
            specialMessage = specialMessage,
            specialEffects = specialClearEffects,
        )
    }

    /**
     * Empties cells first and writes creations second, so a creation coordinate always ends up
     * holding its new gem even if it was also listed for clearing.
     */
    fun clearAndCreate(
        board: Board,
        cellsToClear: Set<Coordinate>,
        specialCreations: List<SpecialCreation>,
    ): Board {
        val cells = board.mutableCells()
        cellsToClear.forEach { cells[it.row][it.col] = null }
        specialCreations.forEach { creation ->
            cells[creation.coordinate.row][creation.coordinate.col] = creation.gem
        }
        return Board(cells)
    }

    /**
     * Returns the special's coordinate paired with the partner cell's kind, which is the shape of
     * one forcedSpecialTargets entry; returns null when the cell is empty or holds no special. An
     * empty partner gives a null kind, so a ColorClear then targets its own kind.
     */
    fun specialTargetForSwap(
        board: Board,
        specialCoordinate: Coordinate,
        pairedCoordinate: Coordinate,
    ): Pair<Coordinate, GemKind?>? {
        val special = gemAt(board, specialCoordinate) ?: return null
        if (special.special == null) {
            return null
        }
        return specialCoordinate to gemAt(board, pairedCoordinate)?.kind
    }

    /**
     * Scans every row and then every column for maximal runs of three or more cells of the same
     * kind. A cell where a horizontal run and a vertical run cross appears in both runs.
     */
    private fun findMatchRuns(board: Board): List<MatchRun> {
        val runs = mutableListOf<MatchRun>()

        // Each scan runs one step past the last cell so a run touching the edge is closed too.
        repeat(BoardRows) { row ->
            var start = 0
            for (col in 1..BoardColumns) {
                val currentKind = kindAt(board, row, col)
                val previousKind = kindAt(board, row, col - 1)
                // kindAt returns null past the edge, so the extra step always closes the last run.
                // Example row A A A B B B: at col 3 the kind changes and length 3 gives a run of
                // cols 0 to 2; at col 6 the run of cols 3 to 5 closes.
                if (col == BoardColumns || currentKind != previousKind) {
                    val length = col - start
                    // A null previous kind means empty cells, which never form runs.
                    if (previousKind != null && length >= 3) {
                        runs += MatchRun(
                            kind = previousKind,
                            orientation = MatchOrientation.Horizontal,
                            cells = (start until col).mapTo(linkedSetOf()) { Coordinate(row, it) },
                        )
                    }
                    start = col
                }
            }
        }

        repeat(BoardColumns) { col ->
            var start = 0
            for (row in 1..BoardRows) {
                val currentKind = kindAt(board, row, col)
                val previousKind = kindAt(board, row - 1, col)
                if (row == BoardRows || currentKind != previousKind) {
                    val length = row - start
                    if (previousKind != null && length >= 3) {
                        runs += MatchRun(
                            kind = previousKind,
                            orientation = MatchOrientation.Vertical,
                            cells = (start until row).mapTo(linkedSetOf()) { Coordinate(it, col) },
                        )
                    }
                    start = row
                }
            }
        }

        return runs
    }

    /**
     * Uses the same copy-and-null step as clearAndCreate, without placing any special.
     */
    fun clear(
        board: Board,
        cellsToClear: Set<Coordinate>,
    ): Board {
        val cells = board.mutableCells()
        cellsToClear.forEach { cells[it.row][it.col] = null }
        return Board(cells)
    }

    /**
     * Packs each column's gems to the bottom in their existing order and leaves nulls on top,
     * recording a movement only for gems that changed row. Example: a column with X at row 6, an
     * empty row 7 and Y at row 8 keeps Y at 8 and moves X from 6 to 7.
     */
    fun applyGravity(board: Board): Pair<Board, List<GemMovement>> {
        val cells = List(BoardRows) { MutableList<Gem?>(BoardColumns) { null } }
        val moves = mutableListOf<GemMovement>()

        repeat(BoardColumns) { col ->
            var writeRow = BoardRows - 1
            for (row in BoardRows - 1 downTo 0) {
                val gem = board.cells[row][col] ?: continue
                cells[writeRow][col] = gem
                if (writeRow != row) {
                    moves += GemMovement(Coordinate(row, col), Coordinate(writeRow, col))
                }
                writeRow -= 1
            }
        }

        return Board(cells) to moves
    }

    /**
     * Fills every empty cell with a random gem, ignoring any matches this may create. Within each
     * column the topmost empty cell gets start row -1, the next empty cell down gets -2, and so
     * on.
     */
    fun spawn(
        board: Board,
        gemKinds: List<GemKind> = defaultGemKinds,
    ): Pair<Board, List<GemSpawn>> {
        val cells = board.mutableCells()
        val spawns = mutableListOf<GemSpawn>()

        repeat(BoardColumns) { col ->
            var offsetSlot = 0
            for (row in 0 until BoardRows) {
                if (cells[row][col] == null) {
                    val gem = randomGem(gemKinds = gemKinds)
                    cells[row][col] = gem
                    // New gems start from virtual rows above the board: -1, -2, ...
                    spawns += GemSpawn(-1 - offsetSlot, Coordinate(row, col), gem)
                    offsetSlot += 1
                }
            }
        }

        return Board(cells) to spawns
    }

    fun hasValidMove(board: Board): Boolean = findValidMove(board) != null

    /**
     * Checks each cell against only its lower and right neighbours, which covers every adjacent
     * pair once because swapping is symmetric. Any pair with a special gem in either cell counts
     * as a move without needing a match; otherwise the swapped board must contain a match. Returns
     * the first pair found in row-major order.
     */
    fun findValidMove(board: Board): HintSwap? {
        for (row in 0 until BoardRows) {
            for (col in 0 until BoardColumns) {
                val from = Coordinate(row, col)
                val candidates = listOf(
                    Coordinate(row + 1, col),
                    Coordinate(row, col + 1),
                )
                for (to in candidates) {
                    if (to.isInside() && gemAt(board, from)?.special != null) {
                        return HintSwap(from, to)
                    }
                    if (to.isInside() && gemAt(board, to)?.special != null) {
                        return HintSwap(from, to)
                    }
                    if (to.isInside() && findMatches(swap(board, from, to)).isNotEmpty()) {
                        return HintSwap(from, to)
                    }
                }
            }
        }
        return null
    }

    private fun randomGemExcluding(
        cells: List<MutableList<Gem?>>,
        row: Int,
        col: Int,
        gemKinds: List<GemKind>,
    ): Gem {
        // Avoid kinds that would complete a run of three with the two cells to the left or above.
        val excluded = mutableSetOf<GemKind>()
        if (col >= 2) {
            val firstColor = cells[row][col - 1]?.kind
            // Two empty cells compare equal, so the firstColor null check stops an empty pair from
            // blocking anything.
            val isHorizontalPair = cells[row][col - 2]?.kind == firstColor
            if (isHorizontalPair && firstColor != null) {
                excluded += firstColor
            }
        }
        if (row >= 2) {
            val firstColor = cells[row - 1][col]?.kind
            val isVerticalPair = cells[row - 2][col]?.kind == firstColor
            if (isVerticalPair && firstColor != null) {
                excluded += firstColor
            }
        }

        return randomGem(excluded, gemKinds)
    }

    private fun randomGem(
        blockedKinds: Set<GemKind> = emptySet(),
        gemKinds: List<GemKind> = defaultGemKinds,
    ): Gem {
        val available = gemKinds.filterNot { it in blockedKinds }
        // When every kind is blocked, the choice falls back to the full list; an empty gemKinds
        // makes random throw NoSuchElementException.
        val kind = (available.ifEmpty { gemKinds }).random(random)
        return createGem(kind)
    }

    private fun createGem(
        kind: GemKind,
        special: GemSpecial? = null,
    ): Gem = Gem(id = nextId++, kind = kind, special = special)

    /**
     * Chooses by priority. Any run of five or more gives ColorClear; otherwise a group with both
     * orientations and at least five cells gives Bomb; otherwise the longest run of four gives
     * RowClear if horizontal or ColumnClear if vertical. Example: a horizontal four crossing a
     * vertical three is six cells with both orientations, so it yields Bomb, not RowClear.
     */
    private fun specialFor(
        runs: List<MatchRun>,
        group: Set<Coordinate>,
    ): GemSpecial? {
        val hasFive = runs.any { it.cells.size >= 5 }
        val hasHorizontal = runs.any { it.orientation == MatchOrientation.Horizontal }
        val hasVertical = runs.any { it.orientation == MatchOrientation.Vertical }
        val longestFour = runs.filter { it.cells.size >= 4 }.maxByOrNull { it.cells.size }

        return when {
            hasFive -> GemSpecial.ColorClear
            hasHorizontal && hasVertical && group.size >= 5 -> GemSpecial.Bomb
            longestFour?.orientation == MatchOrientation.Horizontal -> GemSpecial.RowClear
            longestFour?.orientation == MatchOrientation.Vertical -> GemSpecial.ColumnClear
            else -> null
        }
    }

    private fun chooseSpecialCoordinate(
        group: Set<Coordinate>,
        runs: List<MatchRun>,
        preferredSpecialCoordinates: Set<Coordinate>,
    ): Coordinate {
        // Preference order: a requested cell, a horizontal/vertical crossing, the middle of the longest run.
        preferredSpecialCoordinates.firstOrNull { it in group }?.let { return it }

        // Takes the first cell of the first horizontal run that also lies in some vertical run.
        val horizontalRun = runs.firstOrNull { it.orientation == MatchOrientation.Horizontal }
        if (horizontalRun != null) {
            val intersection = horizontalRun.cells.firstOrNull { cell ->
                runs.any { it.orientation == MatchOrientation.Vertical && cell in it.cells }
            }
            if (intersection != null) {
                return intersection
            }
        }

        val longestRun = runs.maxByOrNull { it.cells.size }
        if (longestRun != null) {
            // Picks the middle by insertion order: a run of cols 2 to 5 has size 4, so index 2
            // gives col 4.
            return longestRun.cells.elementAt(longestRun.cells.size / 2)
        }

        // Reached only when no runs were passed in.
        return group.first()
    }

    /**
     * Maps one special gem to the cells it clears and the effect it reports; an empty cell or a
     * plain gem clears nothing.
     */
    private fun activationFor(
        board: Board,
        origin: Coordinate,
        targetKind: GemKind?,
    ): SpecialActivation {
        val gem = gemAt(board, origin) ?: return SpecialActivation(emptySet(), null)
        return when (gem.special) {
            null -> SpecialActivation(emptySet(), null)
            GemSpecial.RowClear ->
                SpecialActivation(
                    cells = (0 until BoardColumns).mapTo(linkedSetOf()) { Coordinate(origin.row, it) },
                    effect = SpecialClearEffect.RowBeam(origin.row, origin),
                )

            GemSpecial.ColumnClear ->
                SpecialActivation(
                    cells = (0 until BoardRows).mapTo(linkedSetOf()) { Coordinate(it, origin.col) },
                    effect = SpecialClearEffect.ColumnBeam(origin.col, origin),
                )

            // Clears a 3x3 square around the origin, clipped to the board, so a bomb in a corner
            // clears 4 cells.
            GemSpecial.Bomb -> {
                val cells = buildSet {
                    for (row in origin.row - 1..origin.row + 1) {
                        for (col in origin.col - 1..origin.col + 1) {
                            val coordinate = Coordinate(row, col)
                            if (coordinate.isInside()) {
                                add(coordinate)
                            }
                        }
                    }
                }
                SpecialActivation(cells, SpecialClearEffect.BombPulse(origin, cells))
            }

            GemSpecial.ColorClear -> {
                // Without a target the ColorClear clears its own kind, and the origin is always
                // included.
                val selectedKind = targetKind ?: gem.kind
                val cells = linkedSetOf(origin)
                for (row in 0 until BoardRows) {
                    for (col in 0 until BoardColumns) {
                        if (kindAt(board, row, col) == selectedKind) {
                            cells += Coordinate(row, col)
                        }
                    }
                }
                SpecialActivation(cells, SpecialClearEffect.ColorPulse(origin, selectedKind, cells))
            }
        }
    }

    companion object {
        /**
         * Six kinds, used by createBoard and spawn unless a caller passes its own list.
         */
        val defaultGemKinds: List<GemKind> =
            listOf(
                GemKind.Diamond,
                GemKind.Emerald,
                GemKind.GoldNugget,
                GemKind.Heart,
                GemKind.TearDrop,
                GemKind.Tri,
            )
    }
}

/**
 * Copies every row list, so writes to the result leave the source board's lists untouched; the Gem
 * objects themselves are shared.
 */
private fun Board.mutableCells(): MutableList<MutableList<Gem?>> =
    cells.map { it.toMutableList() }.toMutableList()

/**
 * getOrNull turns out-of-range rows and columns into null, which findMatchRuns relies on when it
 * reads one step past the edge.
 */
private fun kindAt(board: Board, row: Int, col: Int): GemKind? =
    board.cells.getOrNull(row)?.getOrNull(col)?.kind

private fun gemAt(board: Board, coordinate: Coordinate): Gem? =
    board.cells.getOrNull(coordinate.row)?.getOrNull(coordinate.col)

private fun Coordinate.isInside(): Boolean =
    row in 0 until BoardRows && col in 0 until BoardColumns

/**
 * Orthogonal neighbours only, with off-board ones dropped, so corner cells have two and edge cells
 * have three.
 */
private fun Coordinate.neighbors(): List<Coordinate> =
    listOf(
        Coordinate(row - 1, col),
        Coordinate(row + 1, col),
        Coordinate(row, col - 1),
        Coordinate(row, col + 1)
    ).filter { it.isInside() }

private enum class MatchOrientation { Horizontal, Vertical }

/**
 * One maximal straight line of three or more cells of the same kind, ordered from the top or the
 * left.
 */
private data class MatchRun(
    val kind: GemKind,
    val orientation: MatchOrientation,
    val cells: Set<Coordinate>
)

private data class SpecialActivation(
    val cells: Set<Coordinate>,
    val effect: SpecialClearEffect? = null
)
