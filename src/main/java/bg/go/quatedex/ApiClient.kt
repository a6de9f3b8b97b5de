/*
 * Holds one OkHttp client for all requests and a function that turns a JSONObject into a UTF-8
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

    fun toJsonBody(json: JSONObject): RequestBody = json.toString().toRequestBody(JSON)
}
