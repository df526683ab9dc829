package com.selderel.termio.ui.projects

import androidx.compose.runtime.saveable.Saver

/**
 * Serialise [ProjectsRoute] to a compact string for [androidx.compose.runtime.saveable.rememberSaveable].
 * Format: "screen:arg"  (e.g. "detail:myproject\u001F", "create:team").
 */
private val ProjectsRouteSaver = Saver<ProjectsRoute, String>(
    save = { route ->
        when (route) {
            is ProjectsRoute.List -> "list"
            is ProjectsRoute.Create -> "create:${if (route.withManager) "team" else "group"}"
            is ProjectsRoute.SelectCrew -> "selectcrew:${route.project}"
            is ProjectsRoute.Detail -> "detail:${route.project}\u001F${route.windowRowId ?: ""}"  // unit separator between project and row id
        }
    },
    restore = { saved ->
        val colon = saved.indexOf(':')
        val screen = if (colon >= 0) saved.substring(0, colon) else saved
        val arg = if (colon >= 0) saved.substring(colon + 1) else ""
        when (screen) {
            "list" -> ProjectsRoute.List
            "create" -> ProjectsRoute.Create(withManager = arg != "group")
            "selectcrew" -> ProjectsRoute.SelectCrew(arg)
            // "coworker" routes open the detail of the project before the separator, if there is one.
            "coworker" -> {
                val sep = arg.indexOf('\u001F')
                // Only text before a unit separator counts as the project, so an argument with no
                // separator gives an empty path and the route falls back to List.
                val projPath = if (sep >= 0) arg.substring(0, sep) else ""
                if (projPath.isNotEmpty()) ProjectsRoute.Detail(projPath) else ProjectsRoute.List
            }
            "detail" -> {
                // Format: "project\u001FrowId" (rowId may be empty or absent).
                val projPath = arg.substringBefore('\u001F')
                val rowId = arg.substringAfter('\u001F', "").takeIf { it.isNotEmpty() }
                ProjectsRoute.Detail(projPath, windowRowId = rowId)
            }
            else -> ProjectsRoute.List
        }
    }
)
