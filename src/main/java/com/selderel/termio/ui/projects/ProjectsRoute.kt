/*
 * Names the Projects tab destinations; Create defaults withManager to true, and Detail may carry
 * no windowRowId.
 */
package com.selderel.termio.ui.projects

/** Screens of the Projects tab; saved by ProjectsRouteSaver. */
internal sealed interface ProjectsRoute {
    data object List : ProjectsRoute
    data class Create(val withManager: Boolean = true) : ProjectsRoute
    data class SelectCrew(val project: String) : ProjectsRoute
    data class Detail(val project: String, val windowRowId: String? = null) : ProjectsRoute
}
