/*
 * Serves PromptsRepository lookups over HTTP through the generic id-based client, building each
 * request path from a string form of the prompt id.
 */
package ai.garrovio.backend.repositories.gpt.prompts

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.api.sources.PromptDescriptor
import ai.garrovio.types.identifiers.PromptId
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

/**
 * Passes the runtime type of PromptDescriptor to the base class, which erased generics would
 * otherwise hide.
 */
class PromptsRepositoryClient(client: HttpClient) : IdRepositoryClient<PromptId, PromptDescriptor>(client,
    typeOf<PromptDescriptor>()
), PromptsRepository {

    override fun PromptId.toStr(): String = id.toString()

    override suspend fun getAll(): List<PromptDescriptor> = callGetList("getAll")

    /**
     * The id becomes the path segment after getOrNull/.
     */
    override suspend fun getOrNull(id: PromptId): PromptDescriptor? = callNullableGetOrThrow("getOrNull/${id.toStr()}")
}
