/*
 * Sorts sessions into project groups and section buckets for a page listing projects across crews,
 * and draws a banner saying whether startup finished. groupedByProject makes one ProjectGroup per
 * non-blank cwd. archivedBuckets uses it for the directory buckets, then appends folder buckets
 * keyed by convoProject for sessions with no cwd. hasProjectOverflow inspects one group's
 * sessions. The section and bucket types carry a key meant to be unique on the page. StartupBanner
 * stands apart: it takes the result and a layout flag and calls onDismiss from its button.
 */
package com.selderel.termio.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

// Session buckets and the startup banner of another version of the Projects screen: nothing in
// this one calls them, and they need its ManagedSession model, so the file stays out of the build.

/** A collapsible block of session-cards sharing the same `cwd`. */
private data class ProjectGroup(
    val project: String,
    val path: String?,
    val sessions: List<ManagedSession>,
)

/** A section rendered on the aggregated cross-crew page: either a live crew's project, or an archived path bucket. */
private sealed interface ProjectSectionData {
    /**
     * The key must be unique across all sections on the page.
     */
    val key: String
    val title: String?

    /** A live crew's project; [rep] is a representative session of that project. */
    data class Live(
        override val key: String,
        override val title: String?,
        val rep: ManagedSession,
        val sessions: List<ManagedSession>,
    ) : ProjectSectionData

    /**
     * Archived narrows title to a non-null String, while a Live section may have no title.
     */
    data class Archived(
        override val key: String,
        override val title: String,
        val sessions: List<ManagedSession>,
    ) : ProjectSectionData
}

/**
 * Directory titles are never null, since groupedByProject only keeps non-blank paths.
 */
private sealed interface ArchivedBucket {
    val key: String
    val title: String?

    data class Directory(
        override val key: String,
        override val title: String,
        val groups: List<ProjectGroup>,
    ) : ArchivedBucket

    /**
     * Unlike Directory, Ungrouped holds sessions directly rather than ProjectGroups;
     * archivedBuckets builds one per convoProject value.
     */
    data class Ungrouped(
        override val key: String,
        override val title: String?,
        val sessions: List<ManagedSession>,
    ) : ArchivedBucket
}

/** One group per non-blank `cwd`, sorted by basename. */
private fun List<ManagedSession>.groupedByProject(): List<ProjectGroup> =
    filter { !it.cwd.isNullOrBlank() }
        .groupBy { it.cwd!! }
        .map { (path, group) -> ProjectGroup(project = path.projectBasename(), path = path, sessions = group) }
        .sortedBy { it.project.lowercase() }

/**
 * True as soon as any one session in the group sets any of these fields; an empty group gives
 * false.
 */
private fun ProjectGroup.hasProjectOverflow(): Boolean =
    sessions.any {
        // Example: a group in which one session has a non-blank externalUrl, with every other
        // field null or false, gives true; clear that one URL and it gives false.
        it.crew != null ||
            it.projectHasOtherSessions ||
            it.resumePath != null ||
            !it.externalUrl.isNullOrBlank() ||
            it.convoSessionId != null
    }

/**
 * Directory buckets come first, in basename order; folder buckets follow in the order their
 * convoProject was first seen.
 */
private fun List<ManagedSession>.archivedBuckets(): List<ArchivedBucket> {
    // Example: sessions with cwd "/a/app", cwd "/b/lib" and one with no cwd but convoProject
    // "/c/tool" give keys "project-/a/app-0", "project-/b/lib-1" and "project-path-/c/tool", if
    // the two basenames sort in that order; had the third convoProject been "/a/app", that session
    // would be dropped.
    val directorySource = filterNot { it.cwd.isNullOrBlank() }
    // Only sessions with no usable cwd fall back to convoProject, so no session lands in both
    // sources.
    val folderSource = filter { it.cwd.isNullOrBlank() && !it.convoProject.isNullOrBlank() }
    // Holds every non-blank cwd; the folder step below tests each convoProject against it.
    val directoryKeys = directorySource.map(ManagedSession::cwd).toSet()
    // A folder bucket whose convoProject equals some session's cwd is dropped, and its sessions
    // with it.
    val folderBuckets = folderSource
        .groupBy { it.convoProject!! }
        .mapNotNull { (key, sessions) ->
            if (key in directoryKeys) return@mapNotNull null
            // Folder keys are the "project-path-" prefix plus the raw convoProject, with no index
            // suffix; the title is that value's projectBasename.
            ArchivedBucket.Ungrouped(
                key = "project-path-$key",
                title = key.projectBasename(),
                sessions = sessions,
            )
        }
    // The index suffix keeps keys distinct even if two groups share a path, e.g. path "/a/app" at
    // index 0 gives "project-/a/app-0".
    return directorySource
        .groupedByProject()
        .distinctBy { it.project to it.path }
        .mapIndexed { index, group ->
            ArchivedBucket.Directory(
                key = "project-${group.path.orEmpty()}-$index",
                title = group.project,
                groups = listOf(group),
            )
        } + folderBuckets
}

/**
 * Holds no state: success picks the accent and the message, and compactWide picks between two
 * layouts built from the same icon, text and button.
 */
@Composable
private fun StartupBanner(success: Boolean, compactWide: Boolean, onDismiss: () -> Unit) {
    // Success gives the statusOk accent and the completed message; failure gives statusErr and the
    // failed message.
    val accent = if (success) TermioTokens.statusOk else TermioTokens.statusErr
    val message = if (success) {
        stringResource(R.string.startup_completed)
    } else {
        stringResource(R.string.startup_failed)
    }
    // The same string is passed as accessibilityIdentifier and as the test tag, so both lookups
    // find the banner.
    MotionWorkstationCard(
        variant = TermioCardVariant.ALERT,
        accentColor = accent,
        accessibilityIdentifier = "startupBanner",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = TermioSpacing.screenGutter, vertical = TermioSpacing.sm)
            .testTagId("startupBanner"),
        contentPadding = PaddingValues(TermioSpacing.lg),
    ) {
        // The compact layout stacks the dismiss button under the message; the other layout puts
        // all three on one row.
        if (compactWide) {
            // md spacing separates the icon-and-text row from the button below it.
            Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.md)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // No content description, because the message text beside the icon already
                    // states success or failure.
                    Icon(
                        imageVector = if (success) Icons.Filled.CheckCircle else Icons.Filled.Error,
                        contentDescription = null,
                        tint = accent,
                    )
                    Spacer(Modifier.width(TermioSpacing.md))
                    // Weight 1 makes the text take the remaining width, which pushes the button to
                    // the end of the row.
                    Text(
                        text = message,
                        modifier = Modifier.weight(1f),
                        style = TermioType.label,
                        color = TermioTokens.fgPrimary,
                    )
                }
                // In the stacked layout the button sits under the row at the column's leading
                // edge, the Column default alignment.
                TermioButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTagId("startupBannerDismissButton"),
                ) {
                    Text(stringResource(R.string.dismiss))
                }
            }
        } else {
        // Wide layout: icon, then the message taking the remaining width, then the button at the
        // row's end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (success) Icons.Filled.CheckCircle else Icons.Filled.Error,
                contentDescription = null,
                tint = accent,
            )
            Spacer(Modifier.width(TermioSpacing.md))
            Text(
                text = message,
                modifier = Modifier.weight(1f),
                style = TermioType.label,
                color = TermioTokens.fgPrimary,
            )
            // Both layouts give the button the same test tag, so a test can dismiss the banner
            // whichever layout is shown.
            TermioButton(
                onClick = onDismiss,
                modifier = Modifier.testTagId("startupBannerDismissButton"),
            ) {
                Text(stringResource(R.string.dismiss))
            }
        }
        }
    }
}
