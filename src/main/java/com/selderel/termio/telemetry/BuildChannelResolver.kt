package com.selderel.termio.telemetry

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Resolves [BuildChannel] from the installer package.
 */
object BuildChannelResolver {
    /** Returned until [resolveAtLaunch] runs. */
    @Volatile
    private var cached: BuildChannel = BuildChannel.SIDELOAD_APK

    val current: BuildChannel get() = cached

    /** Pure mapping, exposed for unit testing without a PackageManager. */
    fun channel(isDebugBuild: Boolean, installerPackageName: String?): BuildChannel = when {
        isDebugBuild -> BuildChannel.DEBUG
        // Only this installer maps to PLAY; any other installer, or null, maps to SIDELOAD_APK.
        installerPackageName == "com.android.vending" -> BuildChannel.PLAY
        else -> BuildChannel.SIDELOAD_APK
    }

    /**
     * Passes isDebugBuild = false, so this never yields DEBUG; only setForTesting can set it.
     */
    fun resolveAtLaunch(context: Context) {
        cached = channel(
            isDebugBuild = false,
            installerPackageName = installerPackageName(context),
        )
    }

    /** Overrides the cached channel in tests. */
    internal fun setForTesting(channel: BuildChannel) {
        cached = channel
    }

    @Suppress("DEPRECATION") // getInstallerPackageName below API 30
    private fun installerPackageName(context: Context): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }
}
