/*
 * Holds the app's appearance and terminal display settings as StateFlows, most of them read from
 * SharedPreferences at construction and written back by their setters. The wallpaper image is kept
 * as bytes in one file; a revision counter changes on every write or clear so observers can reload
 * it even when the path stays the same. bindAppearanceSync supplies suspend get and put callbacks.
 * After that, setters for the synced subset (appearance mode, terminal background, app-wide flag,
 * opacity and blur) call scheduleSync, which debounces pushes and keeps a persisted pending flag
 * until a push succeeds. Remote values come in through applyRemote, which suppresses scheduling
 * while it writes so they are not echoed back. An account change cancels the pending push and
 * unbinds the callbacks.
 */
package com.selderel.termio.store

import android.content.SharedPreferences
import com.selderel.termio.model.AppearanceSettings
import com.selderel.termio.model.DeviceAppearanceSettings
import com.selderel.termio.ui.terminal.TerminalEdgeInset
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A null wallpaperFile turns setWallpaper and selectGalleryOption into no-ops and keeps
 * wallpaperPath null. bundledDefaultLoader supplies the first-run image bytes and is invoked on
 * every construction.
 */
class ThemeStore(
    private val prefs: SharedPreferences,
    private val wallpaperFile: File? = null,
    coordinator: AccountResetCoordinator? = null,
    private val bundledDefaultLoader: (() -> ByteArray?)? = null,
) : AccountScopedStore {
    private val _theme = MutableStateFlow(Theme.from(prefs.getString(KEY_THEME, null)))
    val theme: StateFlow<Theme> = _theme.asStateFlow()

    private val _appearance = MutableStateFlow(AppearanceMode.from(prefs.getString(KEY_APPEARANCE, null)))
    val appearance: StateFlow<AppearanceMode> = _appearance.asStateFlow()

    /**
     * Starts as CHARCOAL and is replaced in init, after the stored `pure` value has been migrated.
     */
    private val _terminalBackground = MutableStateFlow(TerminalBackground.CHARCOAL)
    val terminalBackground: StateFlow<TerminalBackground> = _terminalBackground.asStateFlow()

    /**
     * Clamped on read, so a stored 25f shows as 20f. The stored value itself is not rewritten
     * until the next setter call.
     */
    private val _terminalFontSize = MutableStateFlow(
        prefs.getFloat(KEY_FONT_SIZE, DEFAULT_FONT_SIZE).coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)
    )
    val terminalFontSize: StateFlow<Float> = _terminalFontSize.asStateFlow()

    private val _terminalFixedFontSize = MutableStateFlow(prefs.getBoolean(KEY_FIXED_FONT_SIZE, false))
    val terminalFixedFontSize: StateFlow<Boolean> = _terminalFixedFontSize.asStateFlow()

    /**
     * The key here is a literal rather than a companion constant, so it must stay identical to the
     * one in setTerminalEdgeInsetDp.
     */
    private val _terminalEdgeInsetDp = MutableStateFlow(
        TerminalEdgeInset.clamp(prefs.getInt("claudeBridge.terminalEdgeInset", 0))
    )
    val terminalEdgeInsetDp: StateFlow<Int> = _terminalEdgeInsetDp.asStateFlow()

    /**
     * Neither this read nor setTerminalHistoryLimit clamps the value, so any stored int is exposed
     * unchanged.
     */
    private val _terminalHistoryLimit = MutableStateFlow(
        prefs.getInt(KEY_HISTORY_LIMIT, DEFAULT_HISTORY_LIMIT)
    )
    val terminalHistoryLimit: StateFlow<Int> = _terminalHistoryLimit.asStateFlow()

    /**
     * Clamped only in setTerminalScrollSensitivity; the stored value is read as is.
     */
    private val _terminalScrollSensitivity = MutableStateFlow(
        prefs.getFloat(KEY_SCROLL_SENSITIVITY, DEFAULT_SCROLL_SENSITIVITY)
    )
    val terminalScrollSensitivity: StateFlow<Float> = _terminalScrollSensitivity.asStateFlow()

    /**
     * Null when there is no wallpaperFile or the file does not exist yet. This initializer runs
     * before init, so seeding can still replace it with the written file's path.
     */
    private val _wallpaperPath = MutableStateFlow(
        wallpaperFile?.takeIf { it.exists() }?.absolutePath
    )
    val wallpaperPath: StateFlow<String?> = _wallpaperPath.asStateFlow()

    /**
     * Starts at 0 and is incremented by every persist or clear. The path string is the same on
     * every write, and StateFlow skips equal values, so observers watch this counter instead.
     */
    private val _wallpaperRevision = MutableStateFlow(0L)
    val wallpaperRevision: StateFlow<Long> = _wallpaperRevision.asStateFlow()

    private val _selectedGalleryId = MutableStateFlow(
        prefs.getString(KEY_SELECTED_GALLERY_ID, null)
    )
    val selectedGalleryId: StateFlow<String?> = _selectedGalleryId.asStateFlow()

    /**
     * Defaults to 0.7, clamped to 0.2–1.0. The app-wide pair below uses the same ranges but
     * different defaults (0.6 opacity, 8 blur).
     */
    private val _terminalBgOpacity = MutableStateFlow(
        prefs.getFloat(KEY_TERMINAL_BG_OPACITY, DEFAULT_TERMINAL_BG_OPACITY)
            .coerceIn(MIN_BG_OPACITY, MAX_BG_OPACITY)
    )
    val terminalBgOpacity: StateFlow<Float> = _terminalBgOpacity.asStateFlow()

    private val _terminalBgBlurRadius = MutableStateFlow(
        prefs.getFloat(KEY_TERMINAL_BG_BLUR_RADIUS, DEFAULT_TERMINAL_BG_BLUR_RADIUS)
            .coerceIn(MIN_BG_BLUR, MAX_BG_BLUR)
    )
    val terminalBgBlurRadius: StateFlow<Float> = _terminalBgBlurRadius.asStateFlow()

    private val _applyBackgroundAppWide = MutableStateFlow(
        prefs.getBoolean(KEY_APPLY_BACKGROUND_APP_WIDE, false),
    )
    val applyBackgroundAppWide: StateFlow<Boolean> = _applyBackgroundAppWide.asStateFlow()

    /**
     * Defaults to true. Like theme, font size, inset, history and scroll settings, it is never
     * pushed through scheduleSync.
     */
    private val _glassChromeEnabled = MutableStateFlow(
        prefs.getBoolean(KEY_GLASS_CHROME, true),
    )
    val glassChromeEnabled: StateFlow<Boolean> = _glassChromeEnabled.asStateFlow()

    private val _appWideBgOpacity = MutableStateFlow(
        prefs.getFloat(KEY_APP_WIDE_BG_OPACITY, DEFAULT_APP_WIDE_BG_OPACITY)
            .coerceIn(MIN_BG_OPACITY, MAX_BG_OPACITY),
    )
    val appWideBgOpacity: StateFlow<Float> = _appWideBgOpacity.asStateFlow()

    private val _appWideBgBlurRadius = MutableStateFlow(
        prefs.getFloat(KEY_APP_WIDE_BG_BLUR_RADIUS, DEFAULT_APP_WIDE_BG_BLUR_RADIUS)
            .coerceIn(MIN_BG_BLUR, MAX_BG_BLUR),
    )
    val appWideBgBlurRadius: StateFlow<Float> = _appWideBgBlurRadius.asStateFlow()

    /**
     * Incremented by each scheduleSync. A finished put clears the pending flag only if its
     * generation is still the latest, so an older put cannot clear the flag while newer edits are
     * unsent.
     */
    private var appearanceSyncGeneration: Long = 0L
    /**
     * While true, scheduleSync returns at once, so values written by applyRemote are not pushed
     * back to the remote.
     */
    private var isApplyingRemote = false
    /**
     * These stay null until bindAppearanceSync, and resetForAccountChange nulls them again;
     * scheduleSync does nothing while either the scope or the put callback is null.
     */
    private var syncJob: Job? = null
    private var syncScope: CoroutineScope? = null
    private var syncGet: (suspend () -> AppearanceSettings?)? = null
    private var syncPut: (suspend (AppearanceSettings) -> Unit)? = null
    /**
     * Not cleared by resetForAccountChange. It decides whether calibration values are sent per
     * device or at the top level.
     */
    private var appearanceDeviceId: String? = null

    init {
        // Registers this store with the coordinator when one is given.
        coordinator?.register(this)
        // Migrate a stored `pure` background to `charcoal`.
        if (prefs.getString(KEY_TERMINAL_BG, null) == TerminalBackground.PURE.raw) {
            prefs.edit().putString(KEY_TERMINAL_BG, TerminalBackground.CHARCOAL.raw).apply()
        }
        // Read after the migration above, so a stored `pure` loads as charcoal.
        _terminalBackground.value = TerminalBackground.from(prefs.getString(KEY_TERMINAL_BG, null))
        // Runs last so that every flow, including _wallpaperPath and _selectedGalleryId, exists
        // before seeding writes to them.
        seedBundledDefaultIfNeeded()
    }

    /**
     * Cases: on a first launch with no file, the flag false and the loader returning bytes, the
     * bytes are written and "lake" is selected. After clearWallpaper the flag is true, so nothing
     * is written. If the file exists, its bytes come back unchanged and are not rewritten.
     */
    private fun seedBundledDefaultIfNeeded() {
        val existingWallpaper = wallpaperFile?.takeIf { it.exists() }?.readBytes()
        val hasBeenInitialized = prefs.getBoolean(KEY_WALLPAPER_INITIALIZED, false)
        val bundled = bundledDefaultLoader?.invoke()
        val resolved = resolveInitialWallpaper(existingWallpaper, hasBeenInitialized, bundled)
        // When a file already exists, resolved is that file's own content, so writing is skipped.
        if (existingWallpaper == null && resolved != null) {
            persistWallpaperBytes(resolved)
            // The first galleryOptions entry is recorded as the selection for the seeded image, so
            // the order of that list matters.
            _selectedGalleryId.value = galleryOptions.first().id
            prefs.edit().putString(KEY_SELECTED_GALLERY_ID, galleryOptions.first().id).apply()
        }
        // Set even when nothing was seeded, e.g. when the loader returned null, so a later launch
        // never seeds the bundled image.
        prefs.edit().putBoolean(KEY_WALLPAPER_INITIALIZED, true).apply()
    }

    /**
     * The callbacks are stored before the launch, so setters called while the initial fetch runs
     * can already schedule pushes.
     */
    fun bindAppearanceSync(
        scope: CoroutineScope,
        get: suspend () -> AppearanceSettings?,
        put: suspend (AppearanceSettings) -> Unit,
        deviceId: String? = null,
    ) {
        appearanceDeviceId = deviceId
        syncScope = scope
        syncGet = get
        syncPut = put
        scope.launch {
            // Captured before the fetch: a flag left set from an earlier run means local edits
            // were never pushed. In that case remote calibration must not overwrite them, though
            // the shared fields are still adopted.
            val hadPendingBeforeFetch = hasPendingAppearanceSync()
            // Only adopt the remote when the fetch succeeds; a failed fetch
            // is not treated as empty remote state.
            val settings = runCatching { get() }.getOrNull()
            // A null result, whether from a failed fetch or from get returning null, leaves all
            // local values as they are.
            if (settings != null) {
                applyRemote(settings, preserveLocalCalibration = hadPendingBeforeFetch)
            }
            // Pushes the local state when edits were already pending, or when applyRemote marked
            // one for a missing device entry. This replaces any job applyRemote started.
            if (hasPendingAppearanceSync()) {
                scheduleSync()
            }
        }
    }

    /**
     * Theme is local only and does not call scheduleSync.
     */
    fun setTheme(value: Theme) {
        _theme.value = value
        prefs.edit().putString(KEY_THEME, value.raw).apply()
    }

    fun setAppearance(value: AppearanceMode) {
        _appearance.value = value
        prefs.edit().putString(KEY_APPEARANCE, value.raw).apply()
        scheduleSync()
    }

    fun setTerminalBackground(value: TerminalBackground) {
        // `pure` is normalized to `charcoal`.
        val normalized = if (value == TerminalBackground.PURE) TerminalBackground.CHARCOAL else value
        _terminalBackground.value = normalized
        prefs.edit().putString(KEY_TERMINAL_BG, normalized.raw).apply()
        scheduleSync()
    }

    /**
     * Clamped to 10–20; e.g. 8f is stored as 10f. Not synced.
     */
    fun setTerminalFontSize(value: Float) {
        val clamped = value.coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)
        _terminalFontSize.value = clamped
        prefs.edit().putFloat(KEY_FONT_SIZE, clamped).apply()
    }

    fun setTerminalEdgeInsetDp(value: Int) {
        val clamped = TerminalEdgeInset.clamp(value)
        _terminalEdgeInsetDp.value = clamped
        prefs.edit().putInt("claudeBridge.terminalEdgeInset", clamped).apply()
    }

    fun setTerminalFixedFontSize(value: Boolean) {
        _terminalFixedFontSize.value = value
        prefs.edit().putBoolean(KEY_FIXED_FONT_SIZE, value).apply()
    }

    fun setTerminalHistoryLimit(value: Int) {
        _terminalHistoryLimit.value = value
        prefs.edit().putInt(KEY_HISTORY_LIMIT, value).apply()
    }

    /**
     * Clamped to 0.75–2.0; e.g. 3.0f is stored as 2.0f.
     */
    fun setTerminalScrollSensitivity(value: Float) {
        val clamped = value.coerceIn(MIN_SCROLL_SENSITIVITY, MAX_SCROLL_SENSITIVITY)
        _terminalScrollSensitivity.value = clamped
        prefs.edit().putFloat(KEY_SCROLL_SENSITIVITY, clamped).apply()
    }

    /**
     * These calibration setters clamp, persist and then schedule a push. Depending on
     * appearanceDeviceId, the value travels per device or at the top level.
     */
    fun setTerminalBgOpacity(value: Float) {
        val clamped = value.coerceIn(MIN_BG_OPACITY, MAX_BG_OPACITY)
        _terminalBgOpacity.value = clamped
        prefs.edit().putFloat(KEY_TERMINAL_BG_OPACITY, clamped).apply()
        scheduleSync()
    }

    fun setTerminalBgBlurRadius(value: Float) {
        val clamped = value.coerceIn(MIN_BG_BLUR, MAX_BG_BLUR)
        _terminalBgBlurRadius.value = clamped
        prefs.edit().putFloat(KEY_TERMINAL_BG_BLUR_RADIUS, clamped).apply()
        scheduleSync()
    }

    fun setApplyBackgroundAppWide(value: Boolean) {
        _applyBackgroundAppWide.value = value
        prefs.edit().putBoolean(KEY_APPLY_BACKGROUND_APP_WIDE, value).apply()
        scheduleSync()
    }

    fun setAppWideBgOpacity(value: Float) {
        val clamped = value.coerceIn(MIN_BG_OPACITY, MAX_BG_OPACITY)
        _appWideBgOpacity.value = clamped
        prefs.edit().putFloat(KEY_APP_WIDE_BG_OPACITY, clamped).apply()
        scheduleSync()
    }

    fun setAppWideBgBlurRadius(value: Float) {
        val clamped = value.coerceIn(MIN_BG_BLUR, MAX_BG_BLUR)
        _appWideBgBlurRadius.value = clamped
        prefs.edit().putFloat(KEY_APP_WIDE_BG_BLUR_RADIUS, clamped).apply()
        scheduleSync()
    }

    fun setGlassChromeEnabled(value: Boolean) {
        _glassChromeEnabled.value = value
        prefs.edit().putBoolean(KEY_GLASS_CHROME, value).apply()
    }

    /**
     * Returns silently without a wallpaperFile. Parent directories are created first so the write
     * does not fail on a fresh install.
     */
    private fun persistWallpaperBytes(bytes: ByteArray) {
        val f = wallpaperFile ?: return
        f.parentFile?.mkdirs()
        f.writeBytes(bytes)
        _wallpaperPath.value = f.absolutePath
        _wallpaperRevision.value = _wallpaperRevision.value + 1L
    }

    /**
     * A custom image clears any gallery selection. Marking the store initialized prevents the
     * bundled default from ever replacing this choice.
     */
    fun setWallpaper(bytes: ByteArray) {
        if (wallpaperFile == null) return
        persistWallpaperBytes(bytes)
        _selectedGalleryId.value = null
        prefs.edit()
            .remove(KEY_SELECTED_GALLERY_ID)
            .putBoolean(KEY_WALLPAPER_INITIALIZED, true)
            .apply()
    }

    /**
     * Same write path as setWallpaper, but it records which gallery entry the bytes came from.
     */
    fun selectGalleryOption(id: String, bytes: ByteArray) {
        if (wallpaperFile == null) return
        persistWallpaperBytes(bytes)
        _selectedGalleryId.value = id
        prefs.edit()
            .putString(KEY_SELECTED_GALLERY_ID, id)
            .putBoolean(KEY_WALLPAPER_INITIALIZED, true)
            .apply()
    }

    /**
     * Deleting a missing file is harmless here. The initialized flag keeps resolveInitialWallpaper
     * from returning the bundled image on the next launch, so a cleared wallpaper stays cleared.
     */
    fun clearWallpaper() {
        wallpaperFile?.delete()
        _wallpaperPath.value = null
        _selectedGalleryId.value = null
        _wallpaperRevision.value = _wallpaperRevision.value + 1L
        prefs.edit()
            .remove(KEY_SELECTED_GALLERY_ID)
            .putBoolean(KEY_WALLPAPER_INITIALIZED, true)
            .apply()
    }

    /**
     * True whenever a path is held. It also determines the pushed terminalBgMode.
     */
    fun isWallpaperActive(): Boolean = _wallpaperPath.value != null

    /**
     * Cancels any debounced push and drops the pending flag, so a later bind does not treat the
     * previous state as unsent. Local preference values are kept.
     */
    override fun resetForAccountChange() {
        syncJob?.cancel()
        clearPendingAppearanceSync()
        syncScope = null
        syncGet = null
        syncPut = null
    }

    /**
     * With a device id, the four calibration values go only into a one-entry map keyed by that id.
     * Without one, they are sent as top-level fields and deviceSettings is null. Floats are
     * widened to Double.
     */
    private fun currentAppearanceSettings(): AppearanceSettings {
        val deviceId = appearanceDeviceId
        val deviceSettings = if (deviceId != null) {
            mapOf(
                deviceId to DeviceAppearanceSettings(
                    terminalBgOpacity = _terminalBgOpacity.value.toDouble(),
                    terminalBgBlurRadius = _terminalBgBlurRadius.value.toDouble(),
                    appWideBgOpacity = _appWideBgOpacity.value.toDouble(),
                    appWideBgBlurRadius = _appWideBgBlurRadius.value.toDouble(),
                )
            )
        } else {
            null
        }
        return if (deviceId != null) {
            AppearanceSettings(
                deviceSettings = deviceSettings,
                appearanceMode = _appearance.value.raw,
                terminalBackground = _terminalBackground.value.raw,
                terminalBgMode = if (isWallpaperActive()) "image" else "color",
                applyBackgroundAppWide = _applyBackgroundAppWide.value,
            )
        } else {
            AppearanceSettings(
                deviceSettings = deviceSettings,
                appearanceMode = _appearance.value.raw,
                terminalBackground = _terminalBackground.value.raw,
                terminalBgMode = if (isWallpaperActive()) "image" else "color",
                terminalBgOpacity = _terminalBgOpacity.value.toDouble(),
                terminalBgBlurRadius = _terminalBgBlurRadius.value.toDouble(),
                applyBackgroundAppWide = _applyBackgroundAppWide.value,
                appWideBgOpacity = _appWideBgOpacity.value.toDouble(),
                appWideBgBlurRadius = _appWideBgBlurRadius.value.toDouble(),
            )
        }
    }

    /**
     * Applies the shared fields first, then calibration. If this device has an entry, the entry is
     * used. If the entry is missing or there is no device id, the top-level fields are used. A
     * null field in the remote leaves the local value unchanged.
     */
    private fun applyRemote(settings: AppearanceSettings, preserveLocalCalibration: Boolean = false) {
        val deviceId = appearanceDeviceId
        val deviceSettings = if (deviceId != null) settings.deviceSettings?.get(deviceId) else null
        // E.g. deviceId "a" with a remote holding only an entry for "b": top-level calibration is
        // applied, then a push adds this device's entry.
        val missingDeviceSettings = deviceId != null && deviceSettings == null

        isApplyingRemote = true
        try {
            settings.appearanceMode?.let { mode ->
                AppearanceMode.from(mode)?.let {
                    _appearance.value = it
                    prefs.edit().putString(KEY_APPEARANCE, it.raw).apply()
                }
            }
            settings.terminalBackground?.let { bg ->
                TerminalBackground.from(bg)?.let {
                    _terminalBackground.value = it
                    prefs.edit().putString(KEY_TERMINAL_BG, it.raw).apply()
                }
            }
            settings.applyBackgroundAppWide?.let { apply ->
                _applyBackgroundAppWide.value = apply
                prefs.edit().putBoolean(KEY_APPLY_BACKGROUND_APP_WIDE, apply).apply()
            }
            // Returning inside try still runs finally, which resets the flag and skips scheduling;
            // the caller schedules the push itself.
            if (preserveLocalCalibration) {
                return
            }

            if (deviceId != null && !missingDeviceSettings) {
                if (deviceSettings != null) {
                    applyCalibration(
                        terminalBgOpacity = deviceSettings.terminalBgOpacity,
                        terminalBgBlurRadius = deviceSettings.terminalBgBlurRadius,
                        appWideBgOpacity = deviceSettings.appWideBgOpacity,
                        appWideBgBlurRadius = deviceSettings.appWideBgBlurRadius,
                    )
                }
            } else {
                applyCalibration(
                    terminalBgOpacity = settings.terminalBgOpacity,
                    terminalBgBlurRadius = settings.terminalBgBlurRadius,
                    appWideBgOpacity = settings.appWideBgOpacity,
                    appWideBgBlurRadius = settings.appWideBgBlurRadius,
                )
            }
        } finally {
            isApplyingRemote = false
            // Scheduled only after the flag is reset; scheduleSync would return at once while
            // isApplyingRemote is true.
            if (missingDeviceSettings && !preserveLocalCalibration) {
                scheduleSync()
            }
        }
    }

    /**
     * Each argument is optional and clamped before it is stored; e.g. an opacity of 1.5 becomes
     * 1.0, and 0.05 becomes 0.2.
     */
    private fun applyCalibration(
        terminalBgOpacity: Double?,
        terminalBgBlurRadius: Double?,
        appWideBgOpacity: Double?,
        appWideBgBlurRadius: Double?,
    ) {
        terminalBgOpacity?.toFloat()?.coerceIn(MIN_BG_OPACITY, MAX_BG_OPACITY)?.let {
            _terminalBgOpacity.value = it
            prefs.edit().putFloat(KEY_TERMINAL_BG_OPACITY, it).apply()
        }
        terminalBgBlurRadius?.toFloat()?.coerceIn(MIN_BG_BLUR, MAX_BG_BLUR)?.let {
            _terminalBgBlurRadius.value = it
            prefs.edit().putFloat(KEY_TERMINAL_BG_BLUR_RADIUS, it).apply()
        }
        appWideBgOpacity?.toFloat()?.coerceIn(MIN_BG_OPACITY, MAX_BG_OPACITY)?.let {
            _appWideBgOpacity.value = it
            prefs.edit().putFloat(KEY_APP_WIDE_BG_OPACITY, it).apply()
        }
        appWideBgBlurRadius?.toFloat()?.coerceIn(MIN_BG_BLUR, MAX_BG_BLUR)?.let {
            _appWideBgBlurRadius.value = it
            prefs.edit().putFloat(KEY_APP_WIDE_BG_BLUR_RADIUS, it).apply()
        }
    }

    private fun scheduleSync() {
        if (isApplyingRemote) return
        val put = syncPut ?: return
        val scope = syncScope ?: return

        // Marked before the delay, so if the process dies before put finishes, the next
        // bindAppearanceSync sees unsent edits.
        markPendingAppearanceSync()
        val generation = ++appearanceSyncGeneration
        // The settings snapshot is taken now, and the put sends exactly this snapshot.
        val settings = currentAppearanceSettings()

        // Cancelling the previous job collapses rapid changes. Two slider moves 200 ms apart send
        // only the second snapshot, 600 ms after the second move.
        syncJob?.cancel()
        syncJob = scope.launch {
            delay(600L)
            // Failures, including cancellation, are caught and leave the pending flag set for a
            // later retry.
            val result = runCatching { put(settings) }
            if (result.isSuccess && generation == appearanceSyncGeneration) {
                clearPendingAppearanceSync()
            }
        }
    }

    private fun hasPendingAppearanceSync(): Boolean =
        prefs.getBoolean(KEY_APPEARANCE_SYNC_PENDING, false)

    private fun markPendingAppearanceSync() {
        prefs.edit().putBoolean(KEY_APPEARANCE_SYNC_PENDING, true).apply()
    }

    internal fun clearPendingAppearanceSync() {
        prefs.edit().remove(KEY_APPEARANCE_SYNC_PENDING).apply()
    }

    companion object {
        const val KEY_THEME = "claudeBridge.theme.v1"
        const val KEY_APPEARANCE = "claudeBridge.appearance.v1"
        const val KEY_TERMINAL_BG = "claudeBridge.terminalBackground"
        const val KEY_FONT_SIZE = "claudeBridge.terminalFontSize"
        const val KEY_FIXED_FONT_SIZE = "claudeBridge.terminalFixedFontSize"
        const val KEY_HISTORY_LIMIT = "claudeBridge.terminalHistoryLimit"
        const val KEY_SCROLL_SENSITIVITY = "claudeBridge.terminalScrollSensitivity"
        const val KEY_TERMINAL_BG_OPACITY = "claudeBridge.terminalBgOpacity"
        const val KEY_TERMINAL_BG_BLUR_RADIUS = "claudeBridge.terminalBgBlurRadius"
        const val KEY_SELECTED_GALLERY_ID = "claudeBridge.wallpaperGalleryId"
        const val KEY_WALLPAPER_INITIALIZED = "claudeBridge.wallpaperInitialized"
        /**
         * Private, unlike the other keys, because only the pending helpers read or write it.
         */
        private const val KEY_APPEARANCE_SYNC_PENDING = "claudeBridge.appearanceSyncPending"
        const val DEFAULT_FONT_SIZE = 13f
        const val DEFAULT_HISTORY_LIMIT = 500
        const val DEFAULT_SCROLL_SENSITIVITY = 1.5f
        const val DEFAULT_TERMINAL_BG_OPACITY = 0.7f
        const val DEFAULT_TERMINAL_BG_BLUR_RADIUS = 0f
        const val KEY_APPLY_BACKGROUND_APP_WIDE = "claudeBridge.applyBackgroundAppWide"
        const val KEY_APP_WIDE_BG_OPACITY = "claudeBridge.appWideBgOpacity"
        const val KEY_APP_WIDE_BG_BLUR_RADIUS = "claudeBridge.appWideBgBlurRadius"
        const val KEY_GLASS_CHROME = "claudeBridge.glassChromeEnabled"
        const val DEFAULT_APP_WIDE_BG_OPACITY = 0.6f
        const val DEFAULT_APP_WIDE_BG_BLUR_RADIUS = 8f
        const val MIN_FONT_SIZE = 10f
        const val MAX_FONT_SIZE = 20f
        const val MIN_BG_OPACITY = 0.2f
        const val MAX_BG_OPACITY = 1.0f
        const val MIN_BG_BLUR = 0f
        const val MAX_BG_BLUR = 20f
        const val MIN_SCROLL_SENSITIVITY = 0.75f
        const val MAX_SCROLL_SENSITIVITY = 2.0f

        /**
         * Seeding uses the first entry as the default selection.
         */
        val galleryOptions: List<GalleryOption> = listOf(
            GalleryOption(
                "lake",
                "wallpapers/default_wallpaper_lake.jpg",
                "Alpine Lake",
            ),
            GalleryOption(
                "canyon",
                "wallpapers/default_wallpaper_canyon.jpg",
                "Desert Canyon",
            ),
            GalleryOption(
                "forest",
                "wallpapers/default_wallpaper_forest.jpg",
                "Misty Forest",
            ),
        )

        /**
         * The stored bytes always win. Otherwise, null after initialization, else the bundled
         * bytes, which may themselves be null. E.g. (null, false, bundled) returns bundled, and
         * (null, true, bundled) returns null.
         */
        fun resolveInitialWallpaper(
            stored: ByteArray?,
            hasBeenInitialized: Boolean,
            bundledDefault: ByteArray?,
        ): ByteArray? {
            if (stored != null) return stored
            return if (hasBeenInitialized) null else bundledDefault
        }
    }
}
