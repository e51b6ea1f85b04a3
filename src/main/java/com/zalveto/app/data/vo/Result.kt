/*
 * Sealed outcome: Success, RuleViolation and Failed carry a T payload, while Error wraps an
 * exception instead.
 */
package com.zalveto.app.data.vo

sealed class Result<out T : Any>{
    data class Success <out T:Any> (val data:T):Result<T>()
    data class RuleViolation <out T:Any> (val data:T):Result<T>()
    data class Failed <out T:Any> (val data:T):Result<T>()
    /**
     * Error is a Result<Nothing>, so through the out variance it fits any Result<T>.
     */
    data class Error(val exception: Exception):Result<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Failed<*> -> "Failed[data=$data]"
            is RuleViolation<*> -> "RuleViolation[data=$data]"
            is Error -> "Error[exception=$exception]"
        }
    }
}
