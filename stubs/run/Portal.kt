// Stand-in for the school's portal: the device endpoints DeviceApi calls, on a free local port.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID

/** [codes]: one-time pairing codes with their institutes. */
class Portal(vararg codes: Pair<String, String>) {
    private val codes = mutableMapOf(*codes)
    private val tokens = mutableSetOf<String>()
    private val sentOn = mutableMapOf<LocalDate, Int>()
    private var lastJobId = 0
    val jobs = mutableListOf<JSONObject>()
    val results = mutableListOf<JSONObject>()
    val fcmTokens = mutableListOf<String>()
    val settings = JSONObject().put("enabled", true).put("minGapMs", 1000).put("pollAfterMs", 60_000)
    var dailyLimit: Int? = null

    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val url = "http://localhost:${server.address.port}"

    init {
        server.createContext("/api/device/") { exchange ->
            val (status, reply) = synchronized(this) { reply(exchange) }
            val bytes = reply.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun addJob(phone: String, text: String) {
        jobs += JSONObject().put("id", "job${++lastJobId}").put("phone", phone).put("text", text)
    }

    private fun reply(exchange: HttpExchange): Pair<Int, JSONObject> {
        val body = exchange.requestBody.reader().readText()
        val path = exchange.requestURI.path
        if (path.endsWith("/pair")) {
            val request = JSONObject(body)
            val institute = codes.remove(request.getString("code")) ?: return 400 to error("Unknown or used pairing code")
            val token = UUID.randomUUID().toString().also { tokens += it }
            request.optString("fcmToken").takeIf { it.isNotEmpty() }?.let { fcmTokens += it }
            return 200 to JSONObject().put("token", token).put("instituteName", institute)
        }
        if (exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) {
            return 401 to error("Unknown device token")
        }
        if (path.endsWith("/ack")) {
            val acked = JSONObject(body).getJSONArray("results")
            for (index in 0 until acked.length()) {
                val result = acked.getJSONObject(index)
                results += result
                jobs.removeAll { it.getString("id") == result.getString("id") }
                if (result.getBoolean("sent")) sentOn.merge(LocalDate.now(), 1, Int::plus)
            }
            return 200 to JSONObject()
        }
        val query = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        query["fcm"]?.let { fcmTokens += it }
        return 200 to JSONObject(settings.toString())
            .put("jobs", JSONArray(jobs.take(query.getValue("max").toInt())))
            .put("dailyRemaining", dailyLimit?.let { it - (sentOn[LocalDate.now()] ?: 0) } ?: JSONObject.NULL)
    }

    private fun error(message: String) = JSONObject().put("error", message)
}
