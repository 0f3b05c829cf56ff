/*
 * Declares suspend user lookups by id and by email, both with nullable results.
 */
package ai.garrovio.backend.dataflow.share

import ai.garrovio.types.api.auth.User
import ai.garrovio.types.api.auth.domain.UserInfo

interface ShareManager {
    suspend fun getUserById(id: String): User?
    suspend fun getUserByEmail(email: String): UserInfo?
}
