/*
 * Performs a device-code sign-in with a PKCE verifier and saves the resulting tokens as JSON under
 * codexHome. login logs a user code, then polls the token endpoint at the server's interval until
 * it gets an authorization code, an error, an expiry or a job cancel. AuthTokenExchanger turns
 * that code and the verifier into tokens. login then reads account_id from the id token's payload
 * and writes the file through a temporary copy. post and readResponse hold the shared form-encoded
 * request and the JSON response handling.
 */
package app.auth

import app.runtime.AuthTokenExchanger
import app.runtime.DeviceAuthorizationCode
import app.runtime.JsonResponse
import app.runtime.MutableRunnerJob
import app.runtime.OutputLineHandler
import android.util.Base64
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ChatGPT device-code sign-in for the codex_login job: asks the sign-in service for a user code,
 * writes where to enter it to the job log, polls until the user approves, exchanges the
 * authorization code (with the PKCE verifier) for tokens and writes them to codexHome/auth.json.
 */
class DeviceAuthClient(private val codexHome: File, private val log: (String) -> Unit) {

    // The job whose log this is; cancelRunnerJob marks it cancelled, which ends the sign-in.
    private val job = (log as? OutputLineHandler)?.target as? MutableRunnerJob

    /**
     * Blocks the calling thread for up to expires_in seconds and reports every failure as an
     * exception, mostly IllegalStateException.
     */
    fun login() {
        // 48 random bytes encode to 64 base64url characters (48 × 4 / 3, no padding).
        val verifier = randomToken(48)
        // The S256 challenge: base64url of the verifier's SHA-256 digest; 32 digest bytes give 43
        // characters.
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val device = post(
            "$baseUrl/api/accounts/deviceauth/usercode",
            listOf("client_id" to CLIENT_ID, "code_challenge" to challenge, "code_challenge_method" to "S256"),
            setOf(200),
        ).body
        val deviceCode = device.getString("device_code")
        val userCode = device.getString("user_code")
        // The interval is in seconds and may be fractional: the default 5.0 gives 5000 ms, and 2.5
        // gives 2500 ms.
        val intervalMs = (device.optDouble("interval", 5.0) * 1000).toLong()
        // expires_in defaults to 900 seconds, a 15-minute deadline.
        val deadline = System.currentTimeMillis() + device.optLong("expires_in", 900L) * 1000L
        log("Откройте ${device.optString("verification_uri", "$baseUrl/codex/device")} и введите код: $userCode\n")
        var authorizationCode: String? = null
        while (authorizationCode == null) {
            if (System.currentTimeMillis() > deadline) {
                throw IllegalStateException("код $userCode истёк, вход не подтверждён.")
            }
            Thread.sleep(intervalMs)
            // Checked after each sleep, so a cancel ends the sign-in within one interval. When the
            // log does not belong to a job, job is null and this check never fails.
            check(job?.status != "cancelled") { "вход отменён." }
            val poll = post(
                "$baseUrl/api/accounts/deviceauth/token",
                listOf("client_id" to CLIENT_ID, "device_code" to deviceCode),
                setOf(200, 400),
            )
            // An empty error field means success and must carry authorization_code.
            when (val error = poll.body.optString("error")) {
                "" -> authorizationCode = poll.body.getString("authorization_code")
                "authorization_pending" -> Unit
                "access_denied" -> throw IllegalStateException("вход по коду $userCode отклонён.")
                "expired_token" -> throw IllegalStateException("код $userCode истёк, вход не подтверждён.")
                else -> throw IllegalStateException(poll.body.optString("error_description", error))
            }
        }
        log("Вход подтверждён, получаю токены.\n")
        // invoke returns an untyped value, and the cast throws ClassCastException unless it is a
        // JSONObject.
        val tokens = AuthTokenExchanger(this, DeviceAuthorizationCode(authorizationCode, verifier)).invoke() as JSONObject
        val idToken = tokens.getString("id_token")
        // The id token's second dot-separated segment is its base64url payload. Any failure,
        // whether no dot, bad base64 or bad JSON, gives an empty object and so an empty
        // account_id.
        val claims = runCatching {
            JSONObject(String(Base64.decode(idToken.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        }.getOrDefault(JSONObject())
        // Formatted in UTC with Locale.US, so the digits are ASCII whatever the device locale.
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val auth = JSONObject()
            .put("OPENAI_API_KEY", JSONObject.NULL)
            .put(
                "tokens",
                JSONObject()
                    .put("id_token", idToken)
                    .put("access_token", tokens.getString("access_token"))
                    .put("refresh_token", tokens.getString("refresh_token"))
                    .put("account_id", claims.optString("account_id")),
            )
            .put("last_refresh", now)
        // Checked again, so a cancel during the token exchange leaves no file written.
        check(job?.status != "cancelled") { "вход отменён." }
        codexHome.mkdirs()
        val authFile = File(codexHome, "auth.json")
        val tmp = File(codexHome, "auth.json.tmp")
        // The temporary file is renamed over auth.json, so readers never see a half-written file.
        // If the rename fails, the method throws and the .tmp file is left in place.
        tmp.writeText(auth.toString(2), Charsets.UTF_8)
        if (!tmp.renameTo(authFile)) {
            throw IllegalStateException("не удалось записать ${authFile.absolutePath}")
        }
        log("Токены сохранены в ${authFile.absolutePath}\n")
    }

    fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun post(address: String, fields: List<Pair<String, String>>, okCodes: Set<Int>): JsonResponse {
        // Form encoding as URLEncoder does it: a space becomes "+", and a "/" in a value becomes
        // "%2F".
        val body = fields.joinToString("&") { (key, value) -> "${urlEncode(key)}=${urlEncode(value)}" }
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // 30-second limits on connecting and on each read.
            connectTimeout = 30_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Closing the stream sends the body. disconnect runs in finally even when reading
            // throws.
            connection.outputStream.use { it.write(body.toByteArray()) }
            return readResponse(connection, okCodes)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        // The client id the code sends to the sign-in service (AuthTokenExchanger sends the same).
        const val CLIENT_ID = "YOUR_CLIENT_ID"

        /** Sign-in service address, the setting garsatix.auth.base. */
        val baseUrl: String
            get() = System.getProperty("garsatix.auth.base", "https://auth.openai.com").trimEnd('/')

        /**
         * Reads the status and the JSON body (the error stream for 4xx/5xx) and throws when the
         * status is not one of okCodes.
         */
        @JvmStatic
        fun readResponse(connection: HttpURLConnection, okCodes: Set<Int>): JsonResponse {
            // Reading responseCode sends the request and waits for the status.
            val status = connection.responseCode
            // errorStream can be null, which is read as an empty body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val body = try {
                // A blank body becomes {} and a non-JSON body becomes null. Both are checked only
                // after the status.
                JSONObject(text.ifBlank { "{}" })
            } catch (error: JSONException) {
                null
            }
            if (status !in okCodes) {
                // The message prefers error_description, then error, then the first 200 characters
                // of the raw body.
                val reason = body?.optString("error_description")?.ifBlank { body.optString("error") }
                throw IllegalStateException("HTTP $status: ${reason?.ifBlank { null } ?: text.take(200)}")
            }
            // An accepted status whose body is not JSON still throws.
            return JsonResponse(status, body ?: throw IllegalStateException("HTTP $status: ответ не JSON: ${text.take(200)}"))
        }

        private fun randomToken(bytes: Int): String = base64Url(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

        /**
         * URL_SAFE uses "-" and "_", NO_PADDING drops "=", and NO_WRAP adds no line breaks.
         */
        private fun base64Url(data: ByteArray): String =
            Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
