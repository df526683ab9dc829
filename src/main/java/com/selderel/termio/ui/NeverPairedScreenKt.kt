/*
 * Builds the screen shown while no daemon is paired, stacking a sign-out button, the pairing card
 * and an optional demo button in one column. The pairing work is delegated to PairMacContent,
 * which gets the token generator and the installer URL unchanged. The optional code-claim and
 * URL-resolution callbacks are passed to it as claimQrToken and checkTokenStatus, and stay null
 * when the caller omits them. Sign-out and demo clicks go straight to the caller's callbacks.
 */
@file:JvmName("NeverPairedScreenKt")

package com.selderel.termio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.pairing.PairMacContent
import com.selderel.termio.ui.pairing.PairToken

@Composable
fun NeverPairedScreen(
    generateToken: suspend () -> PairToken,
    installerUrl: String,
    /** 退出登录回调。 */
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
    pairWithCode: (suspend (String) -> Result<Boolean>)? = null,
    resolveInstallerUrl: (suspend (String) -> String)? = null,
    /** 进入演示模式；为 null 时隐藏按钮。 */
    onTryDemo: (() -> Unit)? = null,
) {
    // The test tags on the column and on both buttons give UI tests stable handles, and the column
    // fills the screen on the base background colour.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(TermioTokens.bgBase)
                .testTagId("never-paired-screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 右上角退出登录按钮
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The click is handed directly to onSignOut, with no step in between on this screen.
            TextButton(onClick = onSignOut, modifier = Modifier.testTagId("never-paired-signout")) {
                Text(stringResource(R.string.settings_sign_out))
            }
        }
        // 配对卡，占据剩余高度
        PairMacContent(
            generateToken = generateToken,
            installerUrl = installerUrl,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            claimQrToken = pairWithCode,
            checkTokenStatus = resolveInstallerUrl,
        )
        // onTryDemo 非 null 时显示演示按钮
        if (onTryDemo != null) {
            // It comes after the weighted card, so it is pushed to the bottom of the column.
            TextButton(
                onClick = onTryDemo,
                modifier = Modifier.testTagId("never-paired-try-demo"),
            ) {
                Text(stringResource(R.string.auth_try_demo))
            }
        }
    }
}
