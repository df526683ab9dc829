package com.selderel.termio.network

import com.selderel.termio.model.AccountPrefsEnvelope
import com.selderel.termio.model.AccountPrefsRemote
import com.selderel.termio.model.AppearanceEnvelope
import com.selderel.termio.model.AppearanceSettings
import com.selderel.termio.model.OkResponse
import com.selderel.termio.model.PairCodeResult
import com.selderel.termio.model.PairInitResult
import com.selderel.termio.model.PairQRClaimResult
import com.selderel.termio.model.PairTokenStatusResult
import com.selderel.termio.model.termioJson
import com.selderel.termio.store.AuthTokenStore
import com.selderel.termio.store.ClientDeviceIdStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RelayClient private constructor(
    private val baseUrl: HttpUrl,
    private val client: OkHttpClient,
    internal val tokenStore: AuthTokenStore,
) : RelayApi {
    companion object {
        /**
         * The charset is stated explicitly so the server reads the JSON bodies as UTF-8.
         */
        private val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()

        /** 테스트용 메모리 기기 ID 저장소. */
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        /**
         * REST 호출용 기본 클라이언트.
         *
         * - 연결 타임아웃: 30초
         * - 호출 타임아웃: 30초
         * - 읽기 타임아웃: 30초
         * - 쓰기 타임아웃: 30초
         */
        fun defaultRestClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    /**
     * 이메일 코드로 로그인한다(`POST /api/auth/email-code/confirm`). 성공 응답 본문은 [saveAuth]로 저장한다.
     *
     * 2xx가 아니면 [registerError]로 만든 예외를 던진다.
     *
     * @param email 이메일 주소(공백 제거 후 사용).
     * @param code 인증 코드(공백 제거 후 사용).
     * @return [saveAuth]의 결과.
     */
    override suspend fun loginWithEmailCode(email: String, code: String): String {
        val body =
            buildJsonObject {
                // Email and code are trimmed so pasted whitespace does not cause a mismatch.
                put("email", email.trim())
                put("code", code.trim())
            }
        val req = postJson(Endpoints.simple(baseUrl, "/api/auth/email-code/confirm"), body)
        // Only the login call passes true as the second argument; every other request here uses
        // the default.
        val (status, data) = call(req, true)
        // The status is checked before saveAuth, so a failed login never stores anything from the
        // error body.
        if (status !in 200..299) throw registerError(status, data)
        return saveAuth(data)
    }

    /**
     * 비밀번호를 설정/변경한다(`POST` JSON `{password, confirm_password, [current_password]}`).
     *
     * 2xx가 아니면 [registerError]로 만든 예외를 던진다.
     *
     * @param password 신규 비밀번호.
     * @param confirmPassword 확인 비밀번호.
     * @param currentPassword 현재 비밀번호(null이면 보내지 않음).
     */
    override suspend fun setPassword(
        password: String,
        confirmPassword: String,
        currentPassword: String?,
    ) {
        val body =
            buildJsonObject {
                // Passwords are sent exactly as typed, unlike email and code, so leading or
                // trailing spaces stay part of the value.
                put("password", password)
                put("confirm_password", confirmPassword)
                // When currentPassword is null the key is left out entirely rather than sent as a
                // JSON null.
                if (currentPassword != null) put("current_password", currentPassword)
            }
        val req = postJson(Endpoints.simple(baseUrl, "/api/auth/password"), body)
        val (status, data) = call(req)
        if (status !in 200..299) throw registerError(status, data)
    }

    /** 데몬 페어링 시작 — 빈 본문 POST `/api/daemons/pair-init`. */
    suspend fun daemonPairInit(): PairInitResult {
        val req = postEmpty(Endpoints.simple(baseUrl, "/api/daemons/pair-init"))
        val (status, data) = call(req)
        // Status is checked before decoding, so an error body is never parsed as a PairInitResult.
        ResponseMapping.assertOK(status, data)
        return termioJson.decodeFromString(PairInitResult.serializer(), data)
    }

    /** 데몬 코드 페어링 시작 — 빈 본문 POST `/api/daemons/pair-code-init`. */
    suspend fun daemonPairCodeInit(): PairCodeResult {
        val req = postEmpty(Endpoints.simple(baseUrl, "/api/daemons/pair-code-init"))
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        return termioJson.decodeFromString(PairCodeResult.serializer(), data)
    }

    /**
     * 데몬 QR 토큰을 청구한다(`POST /api/daemons/pair-qr-claim`). 응답의 `user_id`를 토큰 저장소에 기록한다.
     *
     * @param token QR의 토큰.
     * @param machineName 등록 기기명(null이면 보내지 않음).
     * @return 서버 응답.
     */
    suspend fun daemonPairQRClaim(token: String, machineName: String? = null): PairQRClaimResult {
        val body =
            buildJsonObject {
                put("token", token)
                // Same rule here: a null machineName omits `machine_name` instead of sending null.
                machineName?.let { put("machine_name", it) }
            }
        val req = postJson(Endpoints.simple(baseUrl, "/api/daemons/pair-qr-claim"), body)
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        val claim = termioJson.decodeFromString(PairQRClaimResult.serializer(), data)
        // The user ID is written only after assertOK and decoding both succeed, so a rejected or
        // malformed reply leaves the stored ID unchanged.
        tokenStore.setUserId(claim.userId)
        return claim
    }

    /**
     * 페어링 토큰 상태를 조회한다. 응답에 userId가 있으면 토큰 저장소에 기록한다.
     *
     * @param token 페어링 토큰.
     * @return 서버 응답.
     */
    suspend fun daemonPairTokenStatus(token: String): PairTokenStatusResult {
        val req = get(Endpoints.daemonPairTokenStatusUrl(baseUrl, token))
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        val result = termioJson.decodeFromString(PairTokenStatusResult.serializer(), data)
        // A null userId leaves any previously stored user ID in place rather than clearing it.
        result.userId?.let { tokenStore.setUserId(it) }
        return result
    }

    /**
     * 서버의 외관 설정을 조회한다. `{appearance:{...}}` 본문에서
     * `appearance` 객체만 꺼내 돌려준다.
     *
     * @return 서버 저장 외관 설정.
     */
    suspend fun getAppearance(): AppearanceSettings {
        val req = get(Endpoints.simple(baseUrl, "/api/account/appearance"))
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        return termioJson.decodeFromString(AppearanceEnvelope.serializer(), data).appearance
    }

    /**
     * 서버에 외관 설정을 저장한다(인증된 PUT).
     *
     * @param settings 저장할 외관 설정.
     * @return 응답의 `ok` 값(없으면 true).
     */
    suspend fun putAppearance(settings: AppearanceSettings): Boolean {
        // The settings are serialized before the request is built, so a serialization failure
        // sends nothing.
        val body = termioJson.encodeToString(AppearanceSettings.serializer(), settings)
        // This PUT is built by hand and wrapped in withAuth to attach credentials, since no PUT
        // helper is used here.
        val req =
            withAuth(
                Request.Builder()
                    .url(Endpoints.simple(baseUrl, "/api/account/appearance"))
                    .put(body.toRequestBody(JSON_MEDIA)),
            ).build()
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        // A 2xx body without an `ok` field counts as success; failing statuses were already
        // rejected by assertOK.
        return termioJson.decodeFromString(OkResponse.serializer(), data).ok ?: true
    }

    /**
     * 서버의 계정 환경설정을 조회한다. `{prefs:{...}}` 본문에서
     * `prefs` 객체만 꺼내 돌려준다.
     *
     * @return 서버 저장 계정 환경설정.
     */
    suspend fun getPrefs(): AccountPrefsRemote {
        val req = get(Endpoints.simple(baseUrl, "/api/account/prefs"))
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        return termioJson.decodeFromString(AccountPrefsEnvelope.serializer(), data).prefs
    }
}
