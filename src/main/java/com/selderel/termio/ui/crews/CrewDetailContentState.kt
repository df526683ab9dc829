/*
 * Three outcomes chosen by crewDetailContentState for what crew detail shows.
 */
package com.selderel.termio.ui.crews

enum class CrewDetailContentState { CONTENT, LOADING, UNAVAILABLE }
