/*
 * Adds Result helpers that map a non-null success value, and that collapse nested results or a
 * list of results into one Result.
 */
package ai.garrovio.backend.common.tools

inline fun <T, R> Result<T>.mapNotNull(action: (value: T) -> R): Result<R?> {
    return if(isSuccess) {
        val value = getOrNull()
        Result.success(if(value != null) action(value) else null)
    }
    else Result.failure(exceptionOrNull() !!)
}

fun <T> Result<Result<T>>.flatten(): Result<T> {
    return exceptionOrNull()?.let { Result.failure(it) } ?: getOrThrow()
}

fun <T> List<Result<T>>.flatten(): Result<List<T>> {
    return try {
        // The first failing element stops the map, so its exception becomes the result.
        Result.success(map { it.getOrThrow() })
    } catch (ex: Throwable) {
        Result.failure(ex)
    }
}
