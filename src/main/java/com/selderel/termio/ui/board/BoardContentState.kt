/*
 * Two display modes for the board; boardContentState picks LOADING only for an empty queue before
 * its first load.
 */
package com.selderel.termio.ui.board

enum class BoardContentState { CONTENT, LOADING }
