/*
 * Swaps a device authorization code for a token by POSTing a form-encoded body to the server's
 * /oauth/token endpoint, with the code verifier sent alongside the code. As a function object, it
 * does its work when invoked, and it returns the body that DeviceAuthClient.readResponse reads,
 * with 200 as the only accepted status.
 */
package app.runtime

import app.auth.DeviceAuthClient
import java.net.HttpURLConnection
import java.net.URL

class AuthTokenExchanger(
    private val client: DeviceAuthClient,
    private val credentials: DeviceAuthorizationCode,
) : () -> Any? {
    override fun invoke(): Any? {
        // Each key and value is URL-encoded on its own, then the pairs are joined with '&' into a
        // single form body.
        val body = arrayOf(
            "grant_type" to "authorization_code",
            "code" to credentials.authorizationCode,
            "redirect_uri" to "${DeviceAuthClient.baseUrl}/deviceauth/callback",
            "client_id" to DeviceAuthClient.CLIENT_ID,
            "code_verifier" to credentials.codeVerifier,
        ).joinToString("&") { (key, value) -> "${client.urlEncode(key)}=${client.urlEncode(value)}" }
        val connection = (URL("${DeviceAuthClient.baseUrl}/oauth/token").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30_000
            readTimeout = 30_000
            // doOutput is needed before outputStream can be written below.
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "mobile-agent-codex-android/0.1")
        }
        connection.outputStream.use { it.write(body.toByteArray()) }
        return DeviceAuthClient.readResponse(connection, setOf(200)).body
    }
}
