/*
 * Serializable record pairing a numeric database version id with a hash string. The ids -1 and -2
 * mark sentinel instances that cannot collide with real versions.
 */
package ai.garrovio.backend.repositories.dbversion

import ai.garrovio.types.api.Info

import kotlinx.serialization.Serializable

@Serializable
data class DBVersionInfo(
    override val id: Int,
    val versionHash: String
) : Info<Int> {

    override fun withId(id: Int) = copy(id = id)

    companion object {
        val empty = DBVersionInfo(id = -1, versionHash = "")
        val error = DBVersionInfo(id = -2, versionHash = "")
    }
}
