/*
 * Keeps user functions on the local file system through RepositoryFS, in a userFunctions folder
 * under the data path. create lets the base class allocate an integer id and save the info built
 * from it, then returns that info's id; toInteger maps the typed id back to the same integer.
 */
package ai.garrovio.backend.repositories.user.functions

import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.expressions.functions.user.UserFunctionWithBody
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.identifiers.UserFunctionId

import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

internal class UserFunctionsRepositoryFS(
	dbDataPath: Path,
	lifetime: Lifetime,
	serializer: Json,
)
	: RepositoryFS<UserFunctionId, UserFunctionInfo>(
	lifetime,
	Path(dbDataPath, folderName),
	serializer,
	UserFunctionInfo.serializer(),
),
	UserFunctionsRepository
{

	companion object {
		const val folderName = "userFunctions"
	}

	override suspend fun create(body: UserFunctionWithBody): UserFunctionId = this
		.createAndSave { id -> body.createInfo(id) }.id

	override fun UserFunctionId.toInteger(): Int = this.id

	// Records created here get no owner email.
	private fun UserFunctionWithBody.createInfo(id: Int): UserFunctionInfo = UserFunctionInfo(
		id = UserFunctionId(id),
		body = this,
		ownerEmail = null,
	)
}
