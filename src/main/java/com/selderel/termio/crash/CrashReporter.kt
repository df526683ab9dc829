/*
 * Collects crash reports from uncaught exceptions, historical process exit records and WebView
 * render-process deaths. Each report becomes a flat JSON record, appended to a queue capped at ten
 * and stored as one JSON array string in private SharedPreferences. flushPending uploads
 * separately through RelayClient.postDiagnostics on a background IO scope and removes only the
 * records that posted. Queue writers share pendingLock and flushes share flushMutex, so concurrent
 * persist and flush calls don't lose each other's records. install should run before any crash can
 * occur, and configure before reportRenderProcessGone is used without an explicit client.
 */
package com.selderel.termio.crash

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.selderel.termio.network.RelayClient
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * 客戶端崩潰自動上報（Android）。
 *
 * - **持久化優先於網路**：`Thread.UncaughtExceptionHandler` 寫本地（`SharedPreferences`），
 *   上傳由 [flushPending] 另行進行。
 * - **不靜默丟失**：post 失敗保留記錄，下次 [flushPending] 重試。
 * - **隱私**：僅送錯誤名稱/訊息、stack trace + 裝置/系統版本。
 * - **節流**：本地待報佇列最多 10 條（已滿時新記錄不再加入）。
 *
 * 上傳走 `RelayClient.postDiagnostics`。
 */
object CrashReporter {
    private const val PREFS_NAME = "termio_crash_reports"
    private const val KEY_PENDING = "pending_reports"
    /**
     * When the queue already holds this many records, persist drops the new one rather than
     * evicting an old one, so the earliest ten are the ones kept.
     */
    private const val MAX_PENDING = 10
    /** ApplicationExitInfo 水位線紀錄，防重複上報同一筆 exit。 */
    private const val KEY_LAST_EXIT_TS_REPORTED = "last_exit_ts_reported"

    /** 診斷用的訊息軌跡檔：append-only，App 重啟不丟。 */
    private const val BREADCRUMB_FILE = "termio_breadcrumbs.log"
    /**
     * Compared against File.length() in bytes; once exceeded, logBreadcrumb rewrites the file with
     * the last half of this value counted in characters.
     */
    private const val BREADCRUMB_MAX_BYTES = 64 * 1024 // 64KB 上限，超過截尾保留最新

    /**
     * SupervisorJob keeps the scope usable after one launched flush fails, so later flushPending
     * calls can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Guards read-modify-write of the pending queue. */
    private val pendingLock = Any()

    /** Runs one flush at a time. */
    private val flushMutex = Mutex()

    /**
     * 安裝崩潰捕捉。
     * 崩潰時先持久化，再交還原預設 handler。
     */
    fun install(context: Context) {
        // The handler outlives this call, so it captures the application context rather than the
        // context passed in.
        val app = context.applicationContext
        installHandler { throwable ->
            val prefs = prefs(app)
            persist(prefs, buildCrashRecord(throwable))
        }
    }

    /**
     * 安裝 `Thread.UncaughtExceptionHandler`，**先呼叫 persistAction 持久化**再交還原 handler。
     */
    internal fun installHandler(persistAction: (Throwable) -> Unit) {
        // Read before replacing it so the new handler can delegate; when no handler was set this
        // is null and delegation is skipped.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        // Runs on the crashing thread; the persist path ends in a synchronous commit, so the
        // record is on disk before the original handler gets control.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // 持久化優先：先寫本地，再交還原 handler。
                persistAction(throwable)
            } catch (e: Throwable) {
                // 持久化失敗不得阻擋原 handler 行為。
            }
            // 交還原 handler（保留系統行為）。
            original?.uncaughtException(thread, throwable)
        }
    }

    /**
     * 嘗試上傳之前持久化的崩潰記錄。
     * 失敗的記錄保留，下次呼叫時重試。
     */
    fun flushPending(context: Context, relayClient: RelayClient) {
        val prefs = prefs(context.applicationContext)
        // Early exit on the caller's thread; the queue is read again under the mutex because it
        // may change before the coroutine runs.
        if (loadPending(prefs).isEmpty()) return
        // The queue is read, posted and written back on the IO scope, one flush at a time.
        scope.launch {
            flushMutex.withLock {
                val pending = loadPending(prefs)
                val sent = mutableListOf<JsonObject>()
                for (record in pending) {
                    try {
                        // Each record is posted on its own, so one failure does not stop the rest;
                        // any throwable leaves that record unsent and kept.
                        relayClient.postDiagnostics(record)
                        sent.add(record)
                    } catch (e: Throwable) {
                    }
                }
                // Posted records are removed from the current stored queue; failed records and
                // records added meanwhile stay, in their order.
                synchronized(pendingLock) {
                    // Reloaded rather than reusing pending, because persist may have appended
                    // while posts were running. Example: stored [A,B], A posts, B fails, C is
                    // persisted meanwhile; stored becomes [A,B,C] and the result is [B,C].
                    val remaining = loadPending(prefs).toMutableList()
                    // remove deletes one structurally equal JsonObject per sent record and keeps
                    // the order of what remains.
                    sent.forEach { remaining.remove(it) }
                    savePending(prefs, remaining)
                }
            }
        }
    }

    /**
     * 讀 `ActivityManager.getHistoricalProcessExitReasons` 取最近退出原因，
     * 與水位線 `last_exit_ts_reported` 比對後只持久化未上報過的事件；
     * 被抑制的事件寫入 breadcrumb。水位線有推進時更新並 flush。
     */
    fun reportExitReasons(context: Context, relayClient: RelayClient) {
        // getHistoricalProcessExitReasons exists only from API 30, so older devices report nothing
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val app = context.applicationContext
        val prefs = prefs(app)
        // The as? cast yields null when the service is unavailable, ending the call instead of
        // throwing.
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val all = try {
            // A null package name means the caller's own package, pid 0 means all processes, and
            // at most 16 of the most recent records come back.
            am.getHistoricalProcessExitReasons(null, 0, 16)
        } catch (e: Throwable) {
            null
        } ?: return
        val data = all.map { info ->
            ExitInfoData(
                reason = info.reason,
                description = info.description,
                status = info.status,
                importance = info.importance,
                pss = info.pss,
                rss = info.rss,
                processName = info.processName ?: "",
                timestamp = info.timestamp,
            )
        }
        // Exits with timestamps at or below this stored value were handled by an earlier call; 0
        // on first run makes every returned record fresh.
        val last = prefs.getLong(KEY_LAST_EXIT_TS_REPORTED, 0L)
        val result = persistFreshExitReasons(prefs, data, last, app.packageName)
        for (s in result.suppressed) {
            val reasonName = exitReasonName(s.reason)
            logBreadcrumb(app, "ExitInfoSuppressed", "reason=$reasonName processName=${s.processName} — benign, not reported")
        }
        // Equal only when nothing fresh was found, so that case writes nothing and skips the
        // upload; batches that were all suppressed still advance the watermark and flush.
        if (result.newWatermark != last) {
            // The watermark is written only after the fresh records were committed to the queue.
            prefs.edit().putLong(KEY_LAST_EXIT_TS_REPORTED, result.newWatermark).apply()
            flushPending(app, relayClient)
        }
    }

    /**
     * 取數據 + 判斷 → 回水位線 + 被抑制清單：
     * - 只取 timestamp > lastReported 的 exit。
     * - 對每筆呼叫 [isReportableExit] 判斷；為 true 才寫入 pending，false 記錄到 [ExitReasonsPersistResult.suppressed]（供 caller 寫 breadcrumb）。
     * - 回 newWatermark = max timestamp（無 fresh 則原樣回傳 lastReported）。
     *
     * 會寫入 pending 佇列，不觸網。
     */
    internal fun persistFreshExitReasons(
        prefs: SharedPreferences,
        all: List<ExitInfoData>,
        lastReported: Long,
        packageName: String = "com.example.termio",
    ): ExitReasonsPersistResult {
        // Example: lastReported 1000 with timestamps 1500, 900 and 1200 leaves 1500 and 1200 fresh
        // and returns a watermark of 1500.
        val fresh = all.filter { it.timestamp > lastReported }
        if (fresh.isEmpty()) return ExitReasonsPersistResult(lastReported, emptyList())

        val suppressed = mutableListOf<ExitInfoData>()
        for (info in fresh) {
            // Reportable exits go through persist and share its cap of ten; once the queue is
            // full, further ones are dropped but still advance the watermark.
            if (isReportableExit(info.reason, info.processName, packageName)) {
                persist(prefs, buildExitInfoRecord(info))
            } else {
                suppressed.add(info)
            }
        }
        // Taken over all fresh entries, suppressed ones included, so a suppressed exit is not
        // considered again.
        val newWatermark = fresh.maxOf { it.timestamp }
        return ExitReasonsPersistResult(newWatermark, suppressed)
    }

    /**
     * 判斷此筆退出是否需要自動上報。
     *
     * - **上報**：LOW_MEMORY(3) / CRASH(4) / CRASH_NATIVE(5) / ANR(6) / INITIALIZATION_FAILURE(7) / EXCESSIVE_RESOURCE_USAGE(9)
     * - **不上報**：EXIT_SELF(1) / PERMISSION_CHANGE(8) / USER_REQUESTED(10) / USER_STOPPED(11) /
     *   FREEZER(14) / PACKAGE_STATE_CHANGE(15) / PACKAGE_UPDATED(16)
     * - 其餘（含 UNKNOWN / SIGNALED / DEPENDENCY_DIED / OTHER）：僅當 processName == packageName 時上報。
     */
    internal fun isReportableExit(reason: Int, processName: String, packageName: String): Boolean = when (reason) {
        // 真實異常 → 自動上報
        4, 5, 6, 3, 9, 7 -> true
        // 主動結束 / 系統 / package 生命週期 → 不上報
        1, 8, 10, 11, 14, 15, 16 -> false
        // 其餘只上報 App 自身進程
        else -> processName == packageName
    }

    /** ExitInfoData → CrashRecord JSON。errorName 帶 reason name，別與原生 CRASH 混淆。 */
    internal fun buildExitInfoRecord(info: ExitInfoData): JsonObject {
        // exitReasonName maps unlisted codes to CODE_<n>, so every reason integer yields a name.
        val reasonName = exitReasonName(info.reason)
        return buildJsonObject {
            put("platform", "android")
            put("appVersion", "0.1.195 (221)")
            put("versionCode", 221)
            put("versionName", "0.1.195")
            // The prefix sets exit-derived records apart from those of buildCrashRecord, whose
            // errorName is an exception class name.
            put("errorName", "ApplicationExitInfo:$reasonName")
            put("errorMessage", info.description ?: "")
            put(
                "stackTrace",
                "reason=$reasonName (${info.reason}) status=${info.status} importance=${info.importance} " +
                    "pss=${info.pss}KB rss=${info.rss}KB processName=${info.processName}",
            )
            put("osVersion", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
            // Uses the exit's own time from the system, not the time of reporting as the other two
            // record builders do.
            put("timestamp", info.timestamp)
        }
    }

    /**
     * Names follow the ApplicationExitInfo REASON_ constants; anything outside 0 to 16 becomes
     * CODE_ followed by the number.
     */
    private fun exitReasonName(reason: Int): String = when (reason) {
        0 -> "UNKNOWN"
        1 -> "EXIT_SELF"
        2 -> "SIGNALED"
        3 -> "LOW_MEMORY"
        4 -> "CRASH"
        5 -> "CRASH_NATIVE"
        6 -> "ANR"
        7 -> "INITIALIZATION_FAILURE"
        8 -> "PERMISSION_CHANGE"
        9 -> "EXCESSIVE_RESOURCE_USAGE"
        10 -> "USER_REQUESTED"
        11 -> "USER_STOPPED"
        12 -> "DEPENDENCY_DIED"
        13 -> "OTHER"
        14 -> "FREEZER"
        15 -> "PACKAGE_STATE_CHANGE"
        16 -> "PACKAGE_UPDATED"
        else -> "CODE_$reason"
    }

    /**
     * 診斷訊息軌跡。append-only 寫入 `filesDir/termio_breadcrumbs.log`（非加密），
     * App 重啟不丟失。
     *
     * 到 64KB 時做尾截斷保留最新。
     */
    fun logBreadcrumb(context: Context, tag: String, detail: String) {
        try {
            val app = context.applicationContext
            val file = File(app.filesDir, BREADCRUMB_FILE)
            // One line per entry: epoch milliseconds, the tag in brackets, then the detail text.
            val line = "${System.currentTimeMillis()} [$tag] $detail\n"
            file.appendText(line)
            // Checked after appending, so the file exceeds the limit by at most one line before
            // trimming.
            if (file.length() > BREADCRUMB_MAX_BYTES) {
                // 尾截斷：只留最新的 32K 字元，避免長期積累
                val kept = file.readText().takeLast(BREADCRUMB_MAX_BYTES / 2)
                file.writeText(kept)
            }
        } catch (e: Throwable) {
            // 診斷軌跡本身不影響主流程
        }
    }

    /** 進程級缺省 RelayClient（[reportRenderProcessGone] 未傳入時使用）。 */
    @Volatile
    private var configuredRelayClient: RelayClient? = null

    /** 注入進程級 RelayClient，供 [reportRenderProcessGone] 缺省使用。 */
    fun configure(client: RelayClient?) {
        // @Volatile makes a value set here on one thread visible to reportRenderProcessGone on
        // another; passing null clears the default.
        configuredRelayClient = client
    }

    /**
     * WebView 渲染進程死亡 → 本地持久化 + 立即 flush 上報。
     *
     * - **持久化優先**：先寫本地，再 [flushPending] 網路上報。
     * - 與 [install] 共用 pending 佇列 + 節流（最多 10 條）。
     * - 僅 tag + didCrash 布林 + detail 字串。
     *
     * relayClient 可選：缺省為 [configure] 注入的進程級實例；顯式傳入優先。
     */
    fun reportRenderProcessGone(
        context: Context,
        relayClient: RelayClient? = configuredRelayClient,
        tag: String,
        didCrash: Boolean,
        detail: String,
    ) {
        val app = context.applicationContext
        val prefs = prefs(app)
        persistRenderProcessGone(prefs, tag, didCrash, detail)
        // 立即 flush 上報。relayClient 為 null 時僅本地落盤，待之後 flushPending 補報。
        if (relayClient != null) {
            // flushPending returns at once and uploads on the IO scope, so this call does not wait
            // on the network.
            flushPending(app, relayClient)
        }
    }

    /**
     * RenderProcessGone → 本地持久化（寫入 SharedPreferences pending 佇列）。
     * 與 flush/網路解耦。
     */
    internal fun persistRenderProcessGone(
        prefs: SharedPreferences,
        tag: String,
        didCrash: Boolean,
        detail: String,
    ) {
        // Shares persist's cap, so this record is dropped when the queue already holds ten crash
        // or exit records.
        persist(prefs, buildRenderProcessGoneRecord(tag, didCrash, detail))
    }

    /** RenderProcessGone → CrashRecord JSON。 */
    internal fun buildRenderProcessGoneRecord(
        tag: String,
        didCrash: Boolean,
        detail: String,
    ): JsonObject = buildJsonObject {
        put("platform", "android")
        put("appVersion", "0.1.195 (221)")
        put("versionCode", 221)
        put("versionName", "0.1.195")
        // didCrash true gives RenderProcessGone:CRASHED, false gives RenderProcessGone:KILLED.
        put("errorName", "RenderProcessGone:${if (didCrash) "CRASHED" else "KILLED"}")
        put("errorMessage", detail)
        put("stackTrace", "tag=$tag didCrash=$didCrash detail=$detail")
        put("osVersion", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
        put("timestamp", System.currentTimeMillis())
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    internal fun loadPending(prefs: SharedPreferences): List<JsonObject> {
        // A missing key means the queue was never written and reads as empty.
        val raw = prefs.getString(KEY_PENDING, null) ?: return emptyList()
        return try {
            Json.parseToJsonElement(raw).jsonArray.map { it.jsonObject }
        } catch (e: Throwable) {
            // Unparseable stored text also reads as empty, so the next persist or flush overwrites
            // it with a valid array.
            emptyList()
        }
    }

    internal fun savePending(prefs: SharedPreferences, records: List<JsonObject>) {
        val arr = buildJsonArray {
            records.forEach { add(it) }
        }.toString()
        // commit（同步）：崩潰後進程可能已死亡，必須確保已落盤。
        prefs.edit().putString(KEY_PENDING, arr).commit()
    }

    /** 持久化 + 節流：超出 MAX_PENDING 則不再累積（避免閃退風暴撐爆磁碟）。 */
    internal fun persist(prefs: SharedPreferences, record: JsonObject) {
        // Load, check and save all run under pendingLock, so two threads persisting at once cannot
        // read the same list and lose a record.
        synchronized(pendingLock) {
            val current = loadPending(prefs)
            // Returning inside synchronized releases the lock. Example: with 9 queued the record
            // is saved as the tenth; with 10 it is discarded.
            if (current.size >= MAX_PENDING) return
            savePending(prefs, current + record)
        }
    }

    /** Throwable → JSON CrashRecord。 */
    internal fun buildCrashRecord(throwable: Throwable): JsonObject {
        val sw = StringWriter()
        // printStackTrace writes the cause chain and suppressed exceptions too, all stored under
        // stackTrace.
        throwable.printStackTrace(PrintWriter(sw))
        return buildJsonObject {
            put("platform", "android")
            put("appVersion", "0.1.195 (221)")
            put("versionCode", 221)
            put("versionName", "0.1.195")
            // The fully qualified class name, such as java.lang.IllegalStateException.
            put("errorName", throwable.javaClass.name)
            put("errorMessage", throwable.message ?: "")
            put("stackTrace", sw.toString())
            put("osVersion", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("timestamp", System.currentTimeMillis())
        }
    }

    /** ApplicationExitInfo 解析後資料結構；上報判斷與水位線用。 */
    data class ExitInfoData(
        val reason: Int,
        val description: String?,
        val status: Int,
        val importance: Int,
        val pss: Long,
        val rss: Long,
        val processName: String,
        val timestamp: Long,
    )

    /** persistFreshExitReasons 結果 —— 新水位線 + 被抑制清單（供 breadcrumb 記錄）。 */
    data class ExitReasonsPersistResult(
        val newWatermark: Long,
        val suppressed: List<ExitInfoData>,
    )
}
