package com.selderel.termio.model

/**
 * Role of a pane within a crew.
 */
enum class CrewPaneRole { UNASSIGNED, MANAGER, COWORKER }
