/*
 * Stores prompt descriptors in the SQL prompt table through a permission-aware base repository,
 * serializing them with the given Json. At construction it launches creation of each default
 * prompt on its own short-term scope, so construction does not wait for those inserts.
 */
package ai.garrovio.backend.repositories.gpt.prompts.sql

import ai.garrovio.backend.repositories.gpt.prompts.DefaultPrompts
import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.api.sources.PromptDescriptor
import ai.garrovio.types.identifiers.PromptId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.Database

class PromptsRepositorySQL(
    defaultPrompts: DefaultPrompts,
    db: Database,
    serializer: Json,
) : RepositorySqlWithPermissions<PromptId, PromptDescriptor, PromptsTable>(
    db = db,
    table = PromptsTable,
    serializer = serializer,
    kSerializer = PromptDescriptor.serializer(),
) {

    /**
     * A dedicated, named scope on the short-term dispatcher runs the background default-prompt
     * creation and uses this class's logger.
     */
    private val defaultPromptsCreationScope = buildAppDefaultCoroutineScope(
        name = "PromptsRepositorySQL",
        logger = logger,
        dispatcher = APP_DISPATCHERS_SHORT_TERM_TASK
    )

    init {
        // Create the default prompts in the background.
        defaultPromptsCreationScope.launch {
            defaultPrompts.promptsList.forEach {
                create(userId = "") { _ -> it }
            }
        }
    }

    override fun PromptId.toInteger(): Int {
        return id
    }

    /**
     * Applies permissions by returning a copy of the descriptor with the new value, leaving the
     * input item unchanged.
     */
    override fun withPermissions(
        item: PromptDescriptor,
        permissions: Permissions
    ): PromptDescriptor {
        return item.copy(permissions = permissions)
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
