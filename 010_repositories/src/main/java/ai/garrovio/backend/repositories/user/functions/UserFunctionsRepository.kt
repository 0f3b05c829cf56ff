/*
 * Storage contract for UserFunctionInfo records keyed by UserFunctionId, which adds creating a
 * record from a bare function body.
 */
package ai.garrovio.backend.repositories.user.functions

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.expressions.functions.user.UserFunctionWithBody
import ai.garrovio.types.identifiers.UserFunctionId

interface UserFunctionsRepository : IdRepository<UserFunctionId, UserFunctionInfo> {
    suspend fun create(body: UserFunctionWithBody): UserFunctionId
}
