package V

/**
 * The outcome of a fetch: a value, or the error that stopped it.
 */
sealed class ApiResult<out T, out E> {
    class Success<T>(val value: T) : ApiResult<T, Nothing>()
    class Failure<E>(val error: E) : ApiResult<Nothing, E>()
}
