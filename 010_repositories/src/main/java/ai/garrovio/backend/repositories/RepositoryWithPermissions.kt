/*
 * Declares permission-aware bulk access plus helpers that wrap an item in a Result, failing with
 * NoPermissionsException when readingAllowed or writingAllowed rejects the principals.
 */
package ai.garrovio.backend.repositories

import ai.garrovio.backend.repositories.exceptions.NoPermissionsException
import ai.garrovio.types.api.auth.InfoWithPermissions

interface RepositoryWithPermissions<ID, ITEM : InfoWithPermissions<ID>> {
    /**
     * Returns list of items with reading permissions for principals.
     * */
    fun getAll(principals: Set<String>): List<ITEM>

    /**
     * Deletes all items with writing permissions for principals.
     * */
    fun deleteAll(principals: Set<String>): Result<Unit>
}

/**
 * A null item yields success(null) rather than a failure, so a missing item and denied access stay
 * distinguishable.
 */
fun <T : InfoWithPermissions<*>> T?.withReadingPermission(principals: Set<String>) =
    if (this == null) Result.success(null) else {
        if (readingAllowed(principals)) Result.success(this)
        else Result.failure(NoPermissionsException())
    }

fun <T : InfoWithPermissions<*>> T.withWritingPermission(principals: Set<String>) =
    if (writingAllowed(principals)) Result.success(this)
    else Result.failure(NoPermissionsException())

/**
 * action runs only after the write check passes, and an exception it throws propagates instead of
 * being captured in the Result.
 */
inline fun <T : InfoWithPermissions<*>, R> T.withWritingPermission(principals: Set<String>, action: (T) -> R) =
    if (writingAllowed(principals)) Result.success(action(this))
    else Result.failure(NoPermissionsException())
