/*
 * Turns a game-ID fetch result into a plain string for onSuccess, passing "01" as the fallback to
 * ApiResults.getOrDefault.
 */
package com.galnetra.shinycolors

import O.ApiError
import V.ApiResult
import V.ApiResults

internal class GameIdCallback(
    private val onSuccess: (String) -> Unit
) : (ApiResult<String, ApiError>) -> Unit {
    override fun invoke(result: ApiResult<String, ApiError>) {
        val gameId = unwrap(result, "01")
        onSuccess(gameId)
    }

    private fun unwrap(result: ApiResult<String, ApiError>, default: String): String {
        return ApiResults.getOrDefault(result, default)
    }
}
