/*
 * Hands out the prompt list by returning PromptsRepository.getAll unchanged, with no filtering and
 * no state.
 */
package ai.garrovio.backend.dataflow.datamanagers

import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepository
import ai.garrovio.types.api.sources.PromptDescriptor

class PromptsManager(
    private val promptsRepository: PromptsRepository
) {
    suspend fun findAllPrompts(): List<PromptDescriptor>? {
        return promptsRepository.getAll()
    }
}
