package ai.garrovio.types.api.auth

import ai.garrovio.types.api.Info

/**
 * An item whose [permissions] say who may read and change it. An item without permissions
 * (kept by the local repositories) is open to everyone.
 */
interface InfoWithPermissions<ID> : Info<ID> {
    val permissions: Permissions?

    /** The id of the user who owns the item, empty when it has no permissions. */
    val owner: String get() = permissions?.owner.orEmpty()

    /** The principals the item is shared with, its owner left out. */
    val sharedMembers: Set<String>
        get() = permissions?.let { it.read + it.write - it.owner }.orEmpty()

    /** The principals who may read the item, its owner included, as a database row keeps them. */
    val readingPermissions: Array<String>
        get() = permissions?.let { (it.read + it.owner).toTypedArray() } ?: emptyArray()

    /** The principals who may change the item, its owner included, as a database row keeps them. */
    val writingPermissions: Array<String>
        get() = permissions?.let { (it.write + it.owner).toTypedArray() } ?: emptyArray()

    fun readingAllowed(principals: Set<String>): Boolean =
        permissions?.let { it.owner in principals || it.read.any { p -> p in principals } } ?: true

    fun writingAllowed(principals: Set<String>): Boolean =
        permissions?.let { it.owner in principals || it.write.any { p -> p in principals } } ?: true
}
