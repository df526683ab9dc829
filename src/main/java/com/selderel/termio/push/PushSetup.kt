/*
 * Composable that, once the user is logged in, creates the push notification channel and passes
 * the current FCM token to the container's push manager. After pairing on Android 13 and later, it
 * asks for notification permission. If the user refuses, it shows an alert that opens the app's
 * notification settings. Two effects run independently, keyed on loggedIn and promptAfterPairing.
 * The permission launcher's callback and the alert share the showPermissionSheet flag. The
 * launcher is registered during composition, before the second effect can launch it.
 */
package com.selderel.termio.push

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.selderel.termio.R
import com.selderel.termio.di.AppContainer
import com.selderel.termio.ui.designsystem.TermioAlert

private const val TAG = "PushSetup"

/**
 * When logged in: ensures the notification channel and registers the FCM token.
 * When [promptAfterPairing] is set: prompts for notification permission (Android 13+),
 * and offers the app's notification settings if it is denied.
 */
@Composable
fun PushSetup(
    container: AppContainer,
    loggedIn: Boolean,
    promptAfterPairing: Boolean = false,
) {
    val context = LocalContext.current
    // Held with remember, so it survives recomposition but not a configuration change.
    var showPermissionSheet by remember { mutableStateOf(false) }

    // Reruns whenever loggedIn changes. A switch from false to true registers again, and a switch
    // to false does nothing.
    LaunchedEffect(loggedIn) {
        if (!loggedIn) return@LaunchedEffect
        TermioFirebaseMessagingService.ensureChannel(context)
        // The token is fetched only when wirePushRegistrar() returns true, and that check is
        // repeated on each login.
        if (container.wirePushRegistrar()) {
            // Bind the session to the real FCM token.
            try {
                // The token arrives asynchronously through the Task listener. A failed fetch is
                // only logged and is not retried here.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) container.pushManager.onNewToken(task.result)
                    else Log.w(TAG, "FCM token fetch failed (placeholder Firebase?): ${task.exception?.message}")
                }
            } catch (t: Throwable) {
                // Covers getInstance() throwing, for example when no default FirebaseApp is
                // initialized, so setup never crashes the UI.
                Log.w(TAG, "FirebaseMessaging unavailable: ${t.message}")
            }
        }
    }

    // A denial sets the flag and shows the alert, and a grant clears it.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        showPermissionSheet = !granted
    }

    LaunchedEffect(promptAfterPairing) {
        // Below API 33, notification permission needs no runtime request, so the effect returns
        // early there.
        if (!promptAfterPairing || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return@LaunchedEffect
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // Nothing is launched when the permission is already granted, so the alert stays
            // hidden.
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Confirming does not clear the flag, so the alert is still shown on return from settings
    // until it is dismissed.
    if (showPermissionSheet) {
        TermioAlert(
            visible = true,
            title = stringResource(R.string.push_notifications_off),
            message = stringResource(R.string.push_notifications_off_body),
            confirmLabel = stringResource(R.string.action_open_settings),
            dismissLabel = stringResource(R.string.action_not_now),
            onConfirm = {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                        Settings.EXTRA_APP_PACKAGE, context.packageName,
                    ),
                )
            },
            onDismiss = { showPermissionSheet = false },
        )
    }
}

/** Whether to prompt for notification permission; pure helper usable without Compose. */
fun shouldRequestNotificationPermissionAfterPairing(
    loggedIn: Boolean,
    justCompletedPairing: Boolean,
): Boolean = loggedIn && justCompletedPairing
