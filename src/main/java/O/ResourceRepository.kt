package O

import N.ResourceType
import V.ApiResult
import com.github.kittinunf.fuel.Fuel

/**
 * Fetches text resources from the game's servers with RequestHeaderStore's headers.
 */
class ResourceRepository private constructor() {
    fun fetch(type: ResourceType, url: String): Call = Call(type, url)

    /**
     * One GET, sent when subscribed. It runs on a worker thread and the callback runs there too,
     * so the callback may block.
     */
    class Call internal constructor(private val type: ResourceType, private val url: String) {
        fun subscribe(callback: (ApiResult<String, ApiError>) -> Unit) {
            Thread {
                val (_, _, result) = Fuel.get(url).header(RequestHeaderStore.shared.headers).responseString()
                callback(result.fold({ ApiResult.Success(it.trim()) }, { ApiResult.Failure(ApiError(type, it)) }))
            }.start()
        }
    }

    companion object {
        val shared = ResourceRepository()
    }
}
