package com.selderel.termio.ui.panes

/**
 * The pane card title stays ONE line with ellipsis. Never allow wrapping here.
 */
internal object PaneCardTitlePolicy {
    /**
     * Raising this breaks the one-line ellipsis rule stated above.
     */
    const val maxLines: Int = 1
}
