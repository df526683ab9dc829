/*
 * Shows a full-screen gate with three exits: renew, open the Play subscription page, or sign out.
 * Renew and sign-out only forward clicks to the caller's callbacks, and the screen keeps no state
 * of its own. Manage runs the caller's onManage first, then fires a view intent for the Play URL
 * built from the package name. The layout is a column with a sign-out row pinned to the top, then
 * a weighted column that centers an icon badge, a title, body text and two full-width buttons in
 * the remaining height. Test tags mark the screen, the title and each button for UI tests.
 */
package com.selderel.termio.ui.subscription

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.termioTopBarInsets
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

/**
 * Renewal gate — a full-screen route offering to renew the subscription, to manage it in
 * Google Play, or to sign out.
 */

/**
 * The Google Play subscription-management URL for this app.
 */
const val PLAY_MANAGE_SUBSCRIPTIONS_URL =
    "https://play.google.com/store/account/subscriptions?package=com.selderel.termio"

/**
 * Callers decide what renewal and sign-out do, while onManage is only a side hook, because this
 * screen opens the Play page itself whatever the hook does.
 */
@Composable
fun RenewGateScreen(
    onRenew: () -> Unit,
    /**
     * Called before the Play subscription-management page is opened. Defaults to a no-op.
     */
    onManage: () -> Unit = {},
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on onManage and context, so the same lambda instance is reused across recompositions
    // and rebuilt only when either changes, which keeps the manage button's onClick stable.
    val openManage: () -> Unit = remember(onManage, context) {
        {
            // The hook runs before the start attempt, so it is called even when no app can open
            // the page.
            onManage()
            val uri = Uri.parse(PLAY_MANAGE_SUBSCRIPTIONS_URL)
            // Any exception from startActivity, such as no activity handling the view intent, is
            // swallowed, so the tap then has no effect beyond the hook.
            runCatching {
                // NEW_TASK lets the start succeed when the composition's context is not an
                // Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TermioTokens.bgBase)
            .testTagId("renew-gate-screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Sign-out escape row, top-end, kept inside the status-bar inset.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .termioTopBarInsets()
                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
            contentAlignment = Alignment.CenterEnd,
        ) {
            TextButton(
                onClick = onSignOut,
                modifier = Modifier.testTagId("renew-gate-signout"),
            ) {
                Text(
                    text = stringResource(R.string.renew_sign_out),
                    style = TermioType.caption.copy(color = TermioTokens.fgSecondary),
                )
            }
        }
        // weight(1f) gives this column all the height left after the sign-out row, so its content
        // is centered in that remainder rather than in the full screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = TermioSpacing.xxl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(TermioTokens.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                // A null description marks the icon as decorative, so accessibility services skip
                // it.
                Icon(
                    imageVector = Icons.Filled.WorkspacePremium,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = TermioTokens.accent,
                )
            }
            Spacer(modifier = Modifier.height(TermioSpacing.xl))
            // The explicit 22 sp font size takes precedence over the size carried by headingMd.
            Text(
                text = stringResource(R.string.renew_title),
                modifier = Modifier.testTagId("renew-gate-title"),
                fontSize = 22.sp,
                style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary),
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(TermioSpacing.md))
            Text(
                text = stringResource(R.string.renew_body),
                style = TermioType.body.copy(color = TermioTokens.fgSecondary),
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(TermioSpacing.xxl))
            // Only this button is clipped to rounded corners; the ghost button below gets no clip
            // here.
            TermioButton(
                role = TermioButtonRole.PRIMARY,
                onClick = onRenew,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(TermioRadius.md))
                    .testTagId("renew-gate-renew"),
            ) {
                Text(
                    text = stringResource(R.string.renew_action),
                    style = TermioType.body.copy(fontWeight = FontWeight.SemiBold),
                )
            }
            // Opens the Play subscription-management page.
            Spacer(modifier = Modifier.height(TermioSpacing.md))
            // Uses the remembered openManage rather than onManage, so a tap runs the hook and then
            // opens the page.
            TermioButton(
                role = TermioButtonRole.GHOST,
                onClick = openManage,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTagId("renew-gate-manage"),
            ) {
                Text(
                    text = stringResource(R.string.renew_manage),
                    style = TermioType.body.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}
