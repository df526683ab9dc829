/*
 * Turns file-send pipeline milestones into telemetry events. Each public method picks a
 * FileSendStep and goes through log to TelemetryClient.log, adding a reason code or meta only
 * where the step has one. Failures are reduced to an exception class code, file sizes to a bucket
 * and picker results to one of three labels. Nothing is sent unless TelemetryClient has been
 * configured with a client.
 */
package com.selderel.termio.telemetry

/** File-send pipeline milestones. */
object FileSendTelemetry {

    fun buttonTapped() = log(FileSendStep.BUTTON_TAPPED)

    fun pickerLaunched() = log(FileSendStep.PICKER_LAUNCHED)

    fun pickerLaunchFailed(error: Throwable) = log(
        FileSendStep.PICKER_LAUNCH_FAILED,
        reasonCode = exceptionCode(error),
    )

    /**
     * The result code and URI presence are logged separately, so an OK result with no URI stays
     * distinguishable.
     */
    fun pickerResult(resultCode: Int, hasUri: Boolean) = log(
        FileSendStep.PICKER_RESULT,
        reasonCode = pickerResultCode(resultCode),
        meta = mapOf("outcome" to TelemetryMetaValue.Str(if (hasUri) "uri_present" else "uri_absent")),
    )

    fun readStarted() = log(FileSendStep.READ_STARTED)

    fun uriResolved() = log(FileSendStep.URI_RESOLVED)

    fun readSucceeded(sizeBytes: Int) = log(
        FileSendStep.READ_SUCCEEDED,
        meta = mapOf("size_bucket" to TelemetryMetaValue.Str(sizeBucket(sizeBytes))),
    )

    fun readFailed(error: Throwable) = log(
        FileSendStep.READ_FAILED,
        reasonCode = exceptionCode(error),
    )

    fun uploadInvoked() = log(FileSendStep.UPLOAD_INVOKED)

    fun httpInvoked() = log(FileSendStep.HTTP_INVOKED)

    fun httpCompleted() = log(FileSendStep.HTTP_COMPLETED)

    fun httpFailed(error: Throwable) = log(
        FileSendStep.HTTP_FAILED,
        reasonCode = exceptionCode(error),
    )

    /**
     * The reason string is passed through unchanged as the reason code.
     */
    fun sendBlocked(reason: String) = log(
        FileSendStep.SEND_BLOCKED,
        reasonCode = reason,
    )

    private fun log(
        step: FileSendStep,
        reasonCode: String? = null,
        meta: Map<String, TelemetryMetaValue> = emptyMap(),
    ) {
        TelemetryClient.log(
            eventKind = step.eventKind,
            reasonCode = reasonCode,
            meta = meta,
        )
    }

    /**
     * Upper bounds are inclusive: 65,536 bytes is 1_64kb and 65,537 bytes is 65_512kb.
     */
    internal fun sizeBucket(sizeBytes: Int): String = when {
        sizeBytes <= 0 -> "empty"
        sizeBytes <= 64 * 1024 -> "1_64kb"
        sizeBytes <= 512 * 1024 -> "65_512kb"
        sizeBytes <= 2 * 1024 * 1024 -> "513kb_2mb"
        sizeBytes <= 8 * 1024 * 1024 -> "2_8mb"
        else -> "8mb_plus"
    }

    /**
     * Any code other than OK or CANCELED, such as a custom result code, maps to result_other.
     */
    internal fun pickerResultCode(resultCode: Int): String = when (resultCode) {
        android.app.Activity.RESULT_OK -> "result_ok"
        android.app.Activity.RESULT_CANCELED -> "result_canceled"
        else -> "result_other"
    }

    /**
     * Anonymous classes have a blank simpleName and become exception_Unknown.
     */
    internal fun exceptionCode(error: Throwable): String {
        val name = error.javaClass.simpleName.ifBlank { "Unknown" }
        // Characters outside letters, digits and underscore become underscores, and the name is
        // cut to 48 characters, so IOException gives exception_IOException.
        return "exception_${name.replace(Regex("[^A-Za-z0-9_]"), "_").take(48)}"
    }
}
