/*
 * Stores prompt descriptors as JSON files in a "prompts" folder under the data path, using the
 * generic file-system repository. At construction it queues each default prompt for creation on
 * the app short-term scope, so the defaults may still be missing right after the constructor
 * returns.
 */
package ai.garrovio.backend.repositories.gpt.prompts

import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.tools.coroutines.appShortTermTaskCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.sources.PromptDescriptor
import ai.garrovio.types.identifiers.PromptId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

class PromptsRepositoryFS(
    defaultPrompts: DefaultPrompts,
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json,
) : RepositoryFS<PromptId, PromptDescriptor>(
    lifetime = lifetime,
    repositoryPath = Path(dbDataPath, folderName),
    serializer = serializer,
    kSerializer = PromptDescriptor.serializer(),
), PromptsRepository {

    init {
        // Create the default prompts in the background.
        appShortTermTaskCoroutineScope.launch {
            defaultPrompts.promptsList.forEach {
                // The factory ignores its argument and yields the default descriptor unchanged.
                createAndSave { _ -> it }
            }
        }
    }

    override fun PromptId.toInteger(): Int {
        return id
    }

    companion object {
        const val folderName = "prompts"

        val logger = KotlinLogging.logger {}
    }
}
