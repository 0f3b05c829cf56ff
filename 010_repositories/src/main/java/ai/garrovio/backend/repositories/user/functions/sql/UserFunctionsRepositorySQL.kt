/*
 * Stores user-defined functions as JSON rows through the permission-aware SQL base repository.
 * fill also copies the owner and name into their own columns, so find can look a function up by
 * name within one owner. The suspend create resolves the user's email through the external auth
 * manager, builds permissions for that user and calls the blocking create, which checks the name
 * with find before persisting.
 */
package ai.garrovio.backend.repositories.user.functions.sql

import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.backend.repositories.user.UsersTable
import ai.garrovio.backend.repositories.user.functions.UserFunctionInfo
import ai.garrovio.backend.repositories.user.functions.UserFunctionsTable
import ai.garrovio.cloud.services.auth.ExternalAuthUserManager
import ai.garrovio.expressions.functions.user.UserFunctionWithBody
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.UserFunctionId

import kotlinx.serialization.json.Json

import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class UserFunctionsRepositorySQL(
    db: Database,
    serializer: Json,
    private val externalAuthUserManager: ExternalAuthUserManager
) : RepositorySqlWithPermissions<UserFunctionId, UserFunctionInfo, UserFunctionsTable>(
    db, UserFunctionsTable, serializer, UserFunctionInfo.serializer()
) {
    fun create(body: UserFunctionWithBody, userId: String, email: String, permissions: Permissions): UserFunctionId {
        val userFunctionName = body.signature.name

        // todo: lock table during check
        if (find(userFunctionName, userId) != null) {
            throw IllegalArgumentException("Function \"${userFunctionName}\" exists")
        }

        // The base create hands the generated integer id to this lambda, so the stored info
        // carries its own UserFunctionId.
        val storedItem = create(userId) { id ->
            UserFunctionInfo(UserFunctionId(id), body, email, permissions)
        }

        return storedItem.id
    }

    override fun fill(stmt: UpdateBuilder<*>, item: UserFunctionInfo) {
        super.fill(stmt, item)
        // Throws if the item has no permissions; the owner column comes from the permissions, not
        // from any userId argument.
        stmt[UserFunctionsTable.ownerId] = requireNotNull(item.permissions).owner
        stmt[UserFunctionsTable.name] = item.body.signature.name
    }

    suspend fun create(body: UserFunctionWithBody, userId: String): Result<UserFunctionId> {
        return try {
            val user = externalAuthUserManager.getUser(userId).getOrThrow()
            val email = user.email
            val permissions = Permissions.create(userId)
            val newId = create(body, userId, email, permissions)
            Result.success(newId)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun find(name: String, userId: String): UserFunctionInfo? = transaction(db) {
        // The inner join gives null for functions whose owner has no UsersTable row, and a row
        // whose safeDecode yields null also gives null; ownerEmail is replaced with the email
        // currently in UsersTable.
        return@transaction UserFunctionsTable
            .join(UsersTable, JoinType.INNER, additionalConstraint = { UsersTable.id eq UserFunctionsTable.ownerId })
            .select(UserFunctionsTable.json, UsersTable.email)
            .where { (UserFunctionsTable.name eq name) and (UserFunctionsTable.ownerId eq userId) }
            .limit(1)
            .firstNotNullOfOrNull { row ->
                row[UserFunctionsTable.json].safeDecode(serializer, kSerializer)
                    ?.copy(ownerEmail = row[UsersTable.email])
            }
    }

    override fun UserFunctionId.toInteger(): Int = id

    override fun withPermissions(item: UserFunctionInfo, permissions: Permissions): UserFunctionInfo =
        item.copy(permissions = permissions)
}
