/*
 * Wraps the server's device endpoints: pairing, fetching SMS jobs and posting delivery results.
 * Each public call builds a JSON body or query string and passes it to request, which does the
 * HTTP exchange on the IO dispatcher and turns the status code into an ApiResult variant. The
 * caller then parses the reply text or maps the variant. Authenticated calls send whatever device
 * token the preferences hold, so they depend on pairing having stored one.
 */
package app.device

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import report.ResultJson
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Calls to the server's device endpoints. Each call runs on the IO dispatcher.
 */
object DeviceApi {

    /**
     * Both timeouts are in milliseconds. A timeout before the status arrives is caught in request
     * and becomes Transient.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000

    /** Claim a pairing code; returns the issued token and the institute name on success. */
    suspend fun pair(
        context: Context,
        code: String,
        label: String,
        model: String,
        subLabel: String,
        fcmToken: String?
    ): ApiResult<Pair<String, String>> {
        val body = JSONObject()
            .put("code", code)
            .put("label", label)
            .put("model", model)
            .put("subLabel", subLabel)
        // Hand the phone's current FCM registration token to the portal in the
        // same call that mints the device token.
        if (fcmToken != null && !fcmToken.isBlank()) {
            body.put("fcmToken", fcmToken)
        }
        // auth is false here because no device token exists until this call succeeds.
        return when (val result = request(context, "/api/device/pair", "PUT", body, auth = false)) {
            is ApiResult.Ok -> try {
                // A 2xx reply must be a JSON object with a string token. A non-JSON body or a
                // missing token throws and is reported as Failed, not Transient.
                val json = JSONObject(result.value)
                val token = json.getString("token")
                // A missing instituteName becomes an empty string.
                val instituteName = json.optString("instituteName", "")
                ApiResult.Ok(Pair(token, instituteName))
            } catch (e: Exception) {
                ApiResult.Failed("Unexpected reply from server")
            }
            is ApiResult.Transient -> result
            // A rejected pairing request is reported as a plain failure.
            is ApiResult.Unpaired -> ApiResult.Failed(result.message)
            is ApiResult.Failed -> result
        }
    }

    /** Fetch the next batch of jobs, optionally reporting the current FCM token. */
    suspend fun fetchJobs(context: Context, max: Int, fcmToken: String?): ApiResult<JobBatch> {
        // max goes straight into the query. A non-blank FCM token is added as the fcm parameter.
        val path = StringBuilder("/api/device/jobs?max=$max")
        if (fcmToken != null && !fcmToken.isBlank()) {
            path.append("&fcm=")
            path.append(fcmToken)
        }
        return when (val result = request(context, path.toString(), "GET", null, auth = true)) {
            is ApiResult.Ok -> try {
                val json = JSONObject(result.value)
                // A reply with no jobs array gives an empty job list, not an error.
                val array = json.optJSONArray("jobs") ?: JSONArray()
                val jobs = (0 until array.length()).map { index ->
                    val job = array.getJSONObject(index)
                    // Each job needs id, phone and text, and one missing field throws for the
                    // whole batch. An absent name becomes an empty string.
                    SmsJob(
                        job.getString("id"),
                        job.getString("phone"),
                        job.optString("name"),
                        job.getString("text")
                    )
                }
                // Defaults apply when keys are absent: sending enabled, 4000 ms between messages,
                // poll again after 60000 ms, minVersion 0.
                val enabled = json.optBoolean("enabled", true)
                val minGapMs = json.optLong("minGapMs", 4000L)
                val pollAfterMs = json.optLong("pollAfterMs", 60000L)
                // isNull is true both for an absent key and for JSON null, so either case leaves
                // dailyRemaining null.
                val dailyRemaining = if (json.isNull("dailyRemaining")) null else json.optInt("dailyRemaining")
                val minVersion = json.optInt("minVersion", 0)
                ApiResult.Ok(JobBatch(enabled, jobs, minGapMs, pollAfterMs, dailyRemaining, minVersion))
            } catch (e: Exception) {
                // A malformed batch is reported as Transient, like a network error, with the parse
                // message attached.
                ApiResult.Transient("Bad reply: ${e.message}")
            }
            is ApiResult.Transient -> result
            is ApiResult.Unpaired -> result
            is ApiResult.Failed -> result
        }
    }

    /** Post a batch of delivery results. */
    suspend fun acknowledge(context: Context, results: List<*>): ApiResult<Unit> {
        // The reply body is ignored, and any 2xx becomes Ok(Unit).
        val body = JSONObject().put("results", ResultJson.toJsonArray(results))
        return when (val result = request(context, "/api/device/ack", "POST", body, auth = true)) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.Transient -> result
            is ApiResult.Unpaired -> result
            is ApiResult.Failed -> result
        }
    }

    /**
     * Returns the raw reply text for 2xx and classifies every other outcome. For example, 401 with
     * {"error":"revoked"} gives Unpaired("revoked"), 503 gives Transient("Server 503"), and 404
     * with an empty body gives Failed("HTTP 404").
     */
    suspend fun request(
        context: Context,
        path: String,
        method: String,
        body: JSONObject?,
        auth: Boolean
    ): ApiResult<String> = withContext(Dispatchers.IO) {
        val conn = (URL(Settings.apiUrl(path)).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Content-Type", "application/json")
            if (auth) {
                // The token is read on every call, so one saved by pairing is used on the next
                // request.
                setRequestProperty(
                    "Authorization",
                    "Bearer ${PrefsStore.getPrefs(context).getString("device_token", null)}"
                )
            }
            doInput = true
        }
        try {
            // The body must be written and the writer closed before responseCode is read, because
            // reading the status sends the request.
            if (body != null) {
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
            val code = conn.responseCode
            val text = try {
                // Non-2xx bodies come from errorStream, which may be null. Read failures give an
                // empty string, so the status code still decides the result.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } catch (e: Exception) {
                ""
            }
            when {
                code in 200..299 -> ApiResult.Ok(text)
                // Every status not matched here, other than 2xx, 401 and 5xx, falls through to
                // Failed.
                code == 401 -> ApiResult.Unpaired(extractError(text) ?: "HTTP $code")
                code in 500..599 -> ApiResult.Transient("Server $code")
                else -> ApiResult.Failed(extractError(text) ?: "HTTP $code")
            }
        } catch (e: Exception) {
            // DNS failure, refused connection, no route to host, timeout -- all
            // the same from the UI's point of view: the server wasn't reachable.
            ApiResult.Transient(e.message ?: "Network error")
        } finally {
            // Runs on every path, including after exceptions.
            conn.disconnect()
        }
    }

    /** Returns the non-blank "error" field of a JSON reply, or null. */
    fun extractError(body: String): String? = try {
        // A non-JSON body throws and returns null, so callers fall back to "HTTP <code>".
        JSONObject(body).optString("error").takeIf { !it.isBlank() }
    } catch (_: Exception) {
        null
    }

}
