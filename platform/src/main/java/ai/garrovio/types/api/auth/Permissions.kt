package ai.garrovio.types.api.auth

import kotlinx.serialization.Serializable

/**
 * Who may see and change an item: its [owner], and the principals (user or group ids)
 * allowed to [read] and to [write] it.
 */
@Serializable
data class Permissions(
    val owner: String,
    val read: Set<String>,
    val write: Set<String>,
) {
    /** The principals the item is shared with, the owner included. */
    val countMembers: Int get() = (read + write + owner).size

    /** The same permissions where everyone who may read may also write. */
    fun readAsWrite(): Permissions = copy(write = write + read)

    companion object {
        /** The permissions of a new item: only its creator may read and write it. */
        fun create(userId: String): Permissions = Permissions(userId, setOf(userId), setOf(userId))

        fun make(owner: String, read: Set<String>, write: Set<String>): Permissions = Permissions(owner, read, write)

        fun getOrDefaultPermissions(permissions: Permissions?, userId: String): Permissions =
            permissions ?: create(userId)
    }
}
