/*
 * Maps two flags to one crew detail state.
 */
@file:JvmName("CrewDetailContentStateKt")

package com.selderel.termio.ui.crews

fun crewDetailContentState(hasCrew: Boolean, loading: Boolean): CrewDetailContentState = when {
    // Crew present means CONTENT even if loading.
    hasCrew -> CrewDetailContentState.CONTENT
    loading -> CrewDetailContentState.LOADING
    else    -> CrewDetailContentState.UNAVAILABLE
}
