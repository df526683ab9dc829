package com.selderel.termio.network

import com.selderel.termio.model.AccountDevice
import com.selderel.termio.model.AccountDevicesResponse
import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.model.PlanTable
import com.selderel.termio.model.SubscriptionStatus
import com.selderel.termio.model.termioJson
import com.selderel.termio.store.ClientDeviceIdStore
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class RelayClient(
    val baseUrl: HttpUrl,
) : RelayApi {
    /**
     * @param images (base64, ext) 列表；非空时作为 "images" 上传。
     * @param type 非空时连同 [message] 以问卷答案（answers）格式上传。
     */
    suspend fun sendFeedback(
        message: String,
        type: String? = null,
        images: List<Pair<String, String>> = emptyList(),
    ) {
        val payload =
            buildJsonObject {
                put("message", message)
                // An empty list leaves out the "images" key entirely instead of sending an empty
                // array.
                if (images.isNotEmpty()) {
                    putJsonArray("images") {
                        images.forEach { (base64, ext) ->
                            add(buildJsonObject {
                                put("base64", base64)
                                put("ext", ext)
                            })
                        }
                    }
                }
                if (type != null) {
                    put("configVersion", 1)
                    putJsonArray("answers") {
                        // When type is set, the message is sent twice: once as the top-level
                        // "message" field and again as the answer with questionId "message".
                        add(buildJsonObject { put("questionId", "type"); put("value", type) })
                        add(buildJsonObject { put("questionId", "message"); put("value", message) })
                    }
                }
            }
        val request = postJson(Endpoints.simple(baseUrl, "/api/feedback"), payload)
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
    }

    suspend fun verifyIAPTransaction(signedTransaction: String) {
        val payload =
            buildJsonObject {
                put("signedTransaction", signedTransaction)
            }
        val request = postJson(Endpoints.simple(baseUrl, "/api/iap/verify"), payload)
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
    }

    suspend fun verifyPlayPurchase(playPurchaseToken: String, productId: String, packageName: String) {
        val payload =
            buildJsonObject {
                put("platform", "android")
                put("playPurchaseToken", playPurchaseToken)
                put("productId", productId)
                put("packageName", packageName)
            }
        // Uses the same endpoint as verifyIAPTransaction. Only this payload carries platform
        // "android" and the Play token fields.
        val request = postJson(Endpoints.simple(baseUrl, "/api/iap/verify"), payload)
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
    }

    suspend fun planTable(language: String): PlanTable {
        val request = Request.Builder()
            .url(Endpoints.plansUrl(baseUrl, language))
            .build()
        val (code, body) =
            call(request, true)
        ResponseMapping.assertOK(code, body)
        return PlanTable.decode(body)
    }

    suspend fun subscriptionStatus(): SubscriptionStatus {
        val request = get(Endpoints.simple(baseUrl, "/api/subscription/me"))
        val (code, body) =
            call(request)
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(SubscriptionStatus.serializer(), body)
    }

    suspend fun accountEntitlement(): AccountEntitlement {
        val url = Endpoints.simple(baseUrl, "/api/me/entitlement").newBuilder()
            .addQueryParameter("lang", Locale.getDefault().toLanguageTag())
            .build()
        val request = get(url)
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return AccountEntitlement.decode(body)
    }

    suspend fun accountDevices(): List<AccountDevice> =
        withContext(Dispatchers.IO) {
            val request = get(Endpoints.simple(baseUrl, "/api/devices"))
            val (code, body) =
                call(request)
            ResponseMapping.assertOK(code, body)
            // 先按 {devices: [...]} 解析，失败时回退为纯数组
            runCatching {
                termioJson.decodeFromString(AccountDevicesResponse.serializer(), body).devices
            }.getOrElse {
                // Runs only if the wrapped form fails to parse. If this also fails, its exception
                // propagates and the first one is discarded.
                termioJson.decodeFromString(
                    ListSerializer(AccountDevice.serializer()),
                    body,
                )
            }
        }

    suspend fun revokeDevice(deviceId: String) {
        // URLEncoder applies form encoding, so a space becomes "+" rather than "%20" in this path
        // segment.
        val encoded = URLEncoder.encode(deviceId, "UTF-8")
        // Sends an empty JSON object as the POST body, because the device id travels in the path.
        val request = postJson(Endpoints.simple(baseUrl, "/api/devices/$encoded/revoke"), buildJsonObject {})
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
    }
    companion object {
        /** 测试用的内存版 ClientDeviceIdStore。 */
        @androidx.annotation.VisibleForTesting
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            // 连接、整体调用、读、写均限制为 30s
            .connectTimeout(30L, TimeUnit.SECONDS)
            .callTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .build()
    }
}
