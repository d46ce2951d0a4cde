package V

object ApiResults {
    fun <T> getOrDefault(result: ApiResult<T, *>, default: T): T =
        if (result is ApiResult.Success) result.value else default
}
