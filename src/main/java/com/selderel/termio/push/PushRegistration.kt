/*
 * Builds the JSON body that registers an FCM device token, tagging it with a fixed android
 * platform.
 */
package com.selderel.termio.push

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the device-token registration body.
 */
object PushRegistration {
    /**
     * Puts the token in unchanged, without rejecting empty or blank values.
     */
    fun deviceTokenBody(fcmToken: String): JsonObject =
        buildJsonObject {
            put("deviceToken", fcmToken)
            put("platform", "android")
        }
}
