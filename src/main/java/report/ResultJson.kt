/*
 * Turns send results into a JSON array with one id/sent/error object per result.
 */
package report

import org.json.JSONArray
import org.json.JSONObject

data class SendResult(val id: String, val sent: Boolean, val error: String?)

object ResultJson {
    fun toJsonArray(results: List<*>) = JSONArray(results.map {
        val result = it as SendResult
        // JSONObject.put with a null value removes the key, so successful results carry only id
        // and sent, as JobsTest expects.
        JSONObject().put("id", result.id).put("sent", result.sent).put("error", result.error)
    })
}
