/*
 * Turns an HTTP error response into a short reason string, taken from the JSON body where
 * possible. It falls back to the status code when the body yields nothing. describe uses the
 * reason carried by an ApiException, or else the throwable's message or class name.
 */
package eu.jalnotro.smart_radio_telescope.network

import com.google.gson.JsonElement
import com.google.gson.JsonParser

internal object ApiError {

    fun reason(code: Int, body: String): String {
        val parsed: JsonElement? = runCatching { JsonParser.parseString(body) }.getOrNull()
        if (parsed != null && parsed.isJsonObject) {
            val obj = parsed.asJsonObject
            val error = obj["error"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            if (error != null) {
                val code = error.asString
                // An outranked error names its source when the body carries one as a string, e.g.
                // {"error":"outranked","source":"x"} gives "outranked by x".
                return if (code == "outranked") {
                    obj["source"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                        ?.let { "outranked by ${it.asString}" } ?: code
                } else {
                    code
                }
            }
            obj["detail"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                ?.let { return it.asString }
            // From a detail list only the first entry's msg is used; a body matching none of these
            // shapes gives text such as "HTTP 404".
            obj["detail"]?.takeIf { it.isJsonArray }?.asJsonArray
                ?.takeIf { it.size() > 0 }
                ?.get(0)?.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("msg")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                ?.let { return it.asString }
        }
        return "HTTP $code"
    }

    fun describe(e: Throwable): String =
        if (e is ApiException) e.reason else (e.message ?: e.javaClass.simpleName)
}
