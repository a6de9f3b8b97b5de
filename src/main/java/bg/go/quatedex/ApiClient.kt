/*
 * Holds one OkHttp client for all requests and an extension that sends a JSONObject as a UTF-8
 * JSON request body.
 */
package bg.go.quatedex

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** Shared OkHttp client + JSON helpers. */
object ApiClient {
    val http = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    fun JSONObject.toJsonBody(): RequestBody = toString().toRequestBody(JSON)
}
