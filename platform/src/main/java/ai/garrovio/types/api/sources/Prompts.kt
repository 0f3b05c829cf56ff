package ai.garrovio.types.api.sources

import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.PromptId
import kotlinx.serialization.Serializable

/** The groups the default GPT prompts come in; each is a folder of prompt files. */
@Serializable
enum class PromptCategory { CLEANUP, ENRICH, GENERATE, NLP }

/** A GPT prompt the user can pick: its [name] and [prompt] text. */
@Serializable
data class PromptDescriptor(
    override val id: PromptId = PromptId(0),
    val name: String,
    val prompt: String,
    val category: PromptCategory? = null,
    override val permissions: Permissions? = null,
) : InfoWithPermissions<PromptId> {
    override fun withId(id: Int): PromptDescriptor = copy(id = PromptId(id))
}
