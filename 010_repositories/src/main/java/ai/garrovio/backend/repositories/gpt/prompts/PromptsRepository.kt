/*
 * Declares prompt storage as a repository of prompt descriptors, keyed by prompt id.
 */
package ai.garrovio.backend.repositories.gpt.prompts

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.types.api.sources.PromptDescriptor
import ai.garrovio.types.identifiers.PromptId

interface PromptsRepository : IdRepository<PromptId, PromptDescriptor>
