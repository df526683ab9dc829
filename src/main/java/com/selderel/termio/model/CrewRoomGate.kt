package com.selderel.termio.model

/**
 * The window-scoped coworker room: how many coworkers fit on the main window, how many
 * a project may have in total, and how many the next add brings.
 */
object CrewRoomGate {
    /** Coworkers held by the project's main window. */
    const val COWORKERS_PER_WINDOW = 3

    /** Upper bound of coworkers for a project. */
    const val MAX_COWORKERS = 9

    /** The project's main window holds up to 3 coworkers. */
    fun isMainWindowRoom(coworkerCount: Int): Boolean = coworkerCount < 3

    /** Even count -> add 1, odd count -> add 2, never beyond [MAX_COWORKERS] and never below 0. */
    fun nextAddCount(coworkerCount: Int): Int =
        maxOf(0, minOf(if (coworkerCount % 2 == 0) 1 else 2, MAX_COWORKERS - coworkerCount))

    /**
     * True only for odd counts up to 7; at 7 the cap still leaves room for 2, at 9 none.
     */
    fun canAddTwo(coworkerCount: Int): Boolean = nextAddCount(coworkerCount) == 2

    /**
     * False from 9 up, where nextAddCount is 0.
     */
    fun canAdd(coworkerCount: Int): Boolean = coworkerCount < MAX_COWORKERS

    /** Sheet footer for an add that overflows into the adjacent window. */
    fun overflowCaption(project: String): String = "Adds to $project-2"
}
