package com.selderel.termio.model

/** One entry of an agent's model picker: the [value] sent to the daemon and its [label]. */
data class AgentModelOption(
    val value: String,
    val label: String,
)
