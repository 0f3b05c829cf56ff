/*
 * Builds the default prompt list once, on first read. For each prompt category it decodes the JSON
 * files in a subfolder named after that category in lowercase, then stamps each descriptor with
 * the category and an id.
 */
package ai.garrovio.backend.repositories.gpt.prompts

import ai.garrovio.backend.common.tools.files.list
import ai.garrovio.backend.common.tools.safeDecodePathCollection
import ai.garrovio.types.api.sources.PromptCategory
import ai.garrovio.types.api.sources.PromptDescriptor
import ai.garrovio.types.identifiers.PromptId
import java.io.IOException
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

class DefaultPrompts(
	defaultPromptsPath: Path,
	serializer: Json
) {
	val promptsList: List<PromptDescriptor> by lazy {
		// Ids are assigned sequentially across all categories
		var id = 0
		PromptCategory.entries.flatMap { category ->
			try {
				// Ids follow enum order, then listing order; a category named Chat would be read
				// from the folder chat.
				Path(defaultPromptsPath, category.name.lowercase()).list()
					.asSequence()
					.safeDecodePathCollection(serializer, PromptDescriptor.serializer())
					.map { descriptor ->
						descriptor.copy(
							id = PromptId(id++),
							category = category
						)
					}
					.toList()
			} catch (_: IOException) {
				// An IOException drops only that category, so the others still load.
				emptyList()
			}
		}
	}
}
