/*
 * Lists each milestone of the file-send pipeline with the event kind string sent for it.
 * FileSendTelemetry passes eventKind to TelemetryClient as the event name, so renaming a string
 * changes the reported event.
 */
package com.selderel.termio.telemetry

enum class FileSendStep(val eventKind: String) {
    BUTTON_TAPPED("file_send_button_tapped"),
    PICKER_LAUNCHED("file_send_picker_launched"),
    PICKER_LAUNCH_FAILED("file_send_picker_launch_failed"),
    PICKER_RESULT("file_send_picker_result"),
    URI_RESOLVED("file_send_uri_resolved"),
    READ_STARTED("file_send_read_started"),
    READ_SUCCEEDED("file_send_read_succeeded"),
    READ_FAILED("file_send_read_failed"),
    UPLOAD_INVOKED("file_send_upload_invoked"),
    HTTP_INVOKED("file_send_http_invoked"),
    HTTP_COMPLETED("file_send_http_completed"),
    HTTP_FAILED("file_send_http_failed"),
    SEND_BLOCKED("file_send_send_blocked"),
}
