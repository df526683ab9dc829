/*
 * Keeps the crew card's test tag strings in one place and wraps IconButton so that a tag is passed
 * along with the icon.
 */
package com.selderel.termio.ui.projects

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.selderel.termio.ui.testTagId

/** Test tags of the crew card and its overflow menu. */
internal object Testids {
    const val CREW_CARD_MORE = "crew-card-more"
    const val CREW_CARD_MENU = "crew-card-menu"
    const val CREW_CARD_MENU_EDIT_CREW = "crew-card-menu-edit-crew"
    const val CREW_CARD_MENU_RENAME = "crew-card-menu-rename"
    const val CREW_CARD_MENU_DELETE = "crew-card-menu-delete"
}

/** Icon button carrying the test tag [testid]. */
@Composable
internal fun IconWithTestid(
    imageVector: ImageVector,
    contentDescription: String?,
    testid: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tag is added to the caller's modifier, so the caller can still size or pad the button.
    IconButton(onClick = onClick, modifier = modifier.testTagId(testid)) {
        Icon(imageVector = imageVector, contentDescription = contentDescription)
    }
}
