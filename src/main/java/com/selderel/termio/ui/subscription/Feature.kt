/*
 * Pairs a vector icon with its text as one feature entry, visible only inside this file.
 */
package com.selderel.termio.ui.subscription

import androidx.compose.ui.graphics.vector.ImageVector

private data class Feature(val icon: ImageVector, val text: String)
