package `fun`.enza.webview

import org.json.JSONArray
import org.json.JSONObject

/**
 * One endpoint of the game's API as the param_api_spec JSON gives it:
 * {"AppToken": {"path": "...", "method": "POST"}, ...}.
 */
class ApiEndpoint private constructor(private val path: String, private val method: String) {
    fun path(): String = path

    fun httpMethod(): String = method

    /**
     * The reply's fields by name; a JSON array becomes an Array<String>.
     */
    fun parse(json: JSONObject): HashMap<String, Any> {
        val fields = HashMap<String, Any>()
        for (key in json.keys()) {
            val value = json.get(key)
            fields[key] = if (value is JSONArray) Array(value.length()) { value.getString(it) } else value
        }
        return fields
    }

    companion object {
        fun create(spec: String, name: String): ApiEndpoint {
            val endpoint = JSONObject(spec).getJSONObject(name)
            return ApiEndpoint(endpoint.getString("path"), endpoint.getString("method"))
        }
    }
}
