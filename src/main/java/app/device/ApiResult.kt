/*
 * Device call outcome: Ok holds the value; Transient, Unpaired and Failed each hold an error
 * message.
 */
package app.device

sealed class ApiResult<out T> {
    data class Ok<out T>(val value: T) : ApiResult<T>()
    data class Transient(val message: String) : ApiResult<Nothing>()
    data class Unpaired(val message: String) : ApiResult<Nothing>()
    data class Failed(val message: String) : ApiResult<Nothing>()
}
