/*
 * Shows a full-screen list of every AppLanguage entry under a titled header, and reports a tapped
 * row through onPick. The selected language is read from languageManager, and the screen never
 * changes it itself; the caller's onPick has to do that. Back navigation goes through onBack.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selderel.termio.R
import com.selderel.termio.i18n.AppLanguage
import com.selderel.termio.i18n.LanguageManager
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioListDivider
import com.selderel.termio.ui.designsystem.TermioListRow
import com.selderel.termio.ui.designsystem.TermioSpacing

@Composable
fun LanguagePickerScreen(
    languageManager: LanguageManager,
    onPick: (AppLanguage) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The selection is read once per composition, so the check mark moves to a newly picked row
    // only after this screen recomposes.
    val current = languageManager.selected

    GlassBackground {
        Column(
            modifier
                .fillMaxSize()
                .testTagId("language-screen"),
        ) {
            SettingsHeader(title = stringResource(R.string.settings_language), onBack = onBack)
            Column(Modifier.padding(horizontal = TermioSpacing.screenGutter)) {
                // Rows follow enum declaration order, and a divider goes before every row except
                // the first, so three entries get two dividers.
                AppLanguage.entries.forEachIndexed { idx, lang ->
                    if (idx > 0) TermioListDivider()
                    // SYSTEM gets a localized label and no secondary text; every other language
                    // shows its nativeName, with its raw code beneath it and in its test tag.
                    val name = if (lang == AppLanguage.SYSTEM) {
                        stringResource(R.string.language_system)
                    } else {
                        lang.nativeName
                    }
                    TermioListRow(
                        primary = name,
                        modifier = Modifier.testTagId("language-${lang.raw}"),
                        secondary = if (lang != AppLanguage.SYSTEM) lang.raw else null,
                        onClick = { onPick(lang) },
                        trailing = if (lang == current) {
                            {
                                // The check icon is built only for the row whose language equals
                                // current; every other row passes null as trailing.
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = stringResource(R.string.cd_selected),
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }
}
