package com.selderel.termio.ui.image

/** Save status of a single item. */
internal enum class SaveState { IDLE, SAVING, SAVED, FAILED }
