package com.ixroren.utils

/**
 * A more functional-oriented way of handling possible Exceptions than try/catch
 */
sealed class Try<out T : Any?> {
    /**
     * On a Success this returns the value.
     */
    abstract fun get(): T

    abstract val error: Throwable?

    abstract fun orNull(): T?

    fun isFailure(): Boolean = this is Failure

    fun isSuccess(): Boolean = this is Success

    companion object {

        /**
         * This method will call [block], returning a [Success] with the call's return-value or
         * a [Failure] with the call's Exception
         */
        inline operator fun <T : Any?> invoke(block: () -> T): Try<T> = try {
            // Any Throwable is caught, errors included, not only exceptions.
            success(block())
        } catch (e: Throwable) {
            failure(e)
        }

        fun <T : Any?> success(result: T): Try<T> = Success(result)

        fun <T : Any?> failure(error: Throwable): Try<T> = Failure(error)
    }


}
