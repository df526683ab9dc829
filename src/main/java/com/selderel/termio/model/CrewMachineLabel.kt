package com.selderel.termio.model

/**
 * Resolves which Mac a pane or team belongs to. Explicit daemon ids expand to
 * the joined set of labels; otherwise the scoped daemon, or the only
 * non-revoked Mac, is used.
 */
object CrewMachineLabel {

    fun displayName(daemon: DaemonEntry): String {
        val hostname = daemon.machineName?.trim().orEmpty()
        // A blank or null hostname falls back to the id. A trailing ".local" is dropped, e.g.
        // "studio.local" -> "studio".
        if (hostname.isEmpty()) return "Mac #${daemon.id}"
        return hostname.removeSuffix(".local")
    }

    /**
     * @param daemonIds explicit per-member daemon ids (team rows)
     * @param daemons full Mac list
     * @param scopedDaemonId daemon the current stream is scoped to, if any
     * @return joined labels, or null when no ids or scope are given and there
     *   is not exactly one non-revoked Mac
     */
    fun resolve(
        daemonIds: List<Int>,
        daemons: List<DaemonEntry>,
        scopedDaemonId: Int?,
    ): String? {
        // Explicit ids take precedence over the scope. Unknown ids still print, e.g. [1, 7] with
        // only 1 named "studio" gives "studio · Mac #7".
        if (daemonIds.isNotEmpty()) {
            return daemonIds.joinToString(" · ") { id ->
                daemons.find { it.id == id }?.let(::displayName) ?: "Mac #$id"
            }
        }
        if (scopedDaemonId != null) {
            return daemons.find { it.id == scopedDaemonId }?.let(::displayName)
                ?: "Mac #$scopedDaemonId"
        }
        // Revoked Macs are ignored; zero or several remaining Macs give null.
        val connected = daemons.filter { !it.revoked }
        if (connected.size == 1) return displayName(connected.single())
        return null
    }
}
