/*
 * Wires process-wide startup and foreground tracking. onCreate installs crash reporting first,
 * then resolves the build channel, then registers this object with ProcessLifecycleOwner. The
 * observer's onStart and onStop then flip AppForegroundState, open and close the
 * SessionActivityTracker session, and log session events.
 */
package com.selderel.termio

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.selderel.termio.crash.CrashReporter
import com.selderel.termio.telemetry.BuildChannelResolver
import com.selderel.termio.telemetry.SessionActivityTracker
import com.selderel.termio.telemetry.TelemetryClient
import com.selderel.termio.telemetry.TelemetryMetaValue
import com.selderel.termio.util.AppForegroundState

/**
 * Application 根。
 *
 * 职责:
 *  - 安装 [CrashReporter]
 *  - 通过 [ProcessLifecycleOwner] 感知前后台切换，驱动 [SessionActivityTracker] 并记录 session 事件
 */
class TermioApplication : Application(), DefaultLifecycleObserver {

    override fun onCreate() {
        super<Application>.onCreate()

        CrashReporter.install(this)

        // 解析构建通道
        BuildChannelResolver.resolveAtLaunch(this)

        // 注册应用级生命周期观察者 (onStart/onStop 切换前后台)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * ProcessLifecycleOwner calls this when the app's first activity starts; the tracker start is
     * marked here so the matching onStop has a start to measure from.
     */
    override fun onStart(owner: LifecycleOwner) {
        AppForegroundState.set(true)
        SessionActivityTracker.markStart()
        TelemetryClient.log(eventKind = "session_start")
    }

    override fun onStop(owner: LifecycleOwner) {
        AppForegroundState.set(false)
        // If the tracker returns null, onStop logs no session_end; otherwise the second value goes
        // out as durationMs and the first as the duration_bucket meta string.
        val (bucket, count) = SessionActivityTracker.consumeSessionMetrics() ?: return
        // ev="session_end" + meta={duration_bucket}
        TelemetryClient.log(
            eventKind = "session_end",
            durationMs = count.toInt(),
            meta = mapOf("duration_bucket" to TelemetryMetaValue.Str(bucket)),
        )
    }

    override fun onTrimMemory(level: Int) {
        // 不做重型处理，记个 breadcrumb 留痕即可。
        super.onTrimMemory(level)
        // Logs the level as text, for example "level=15".
        CrashReporter.logBreadcrumb(this, "trimMemory", "level=$level")
    }
}
