/*
 * Copies bundled prompt JSON files into a data directory, one subdirectory per category.
 * populatePrompts returns early if the destination already holds data. Otherwise it creates the
 * root and runs populatePromptCategory for four categories, which copies a fixed file list from
 * data/prompts/<category>.
 */
package ai.garrovio.backend.exampleData

import ai.garrovio.backend.common.tools.files.copyFlatResource
import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.existsAndContainsData
import kotlinx.io.files.Path

private fun populatePromptCategory(destinationDataDir: Path, category: String) {
    val categoryDir = Path(destinationDataDir, category)
    categoryDir.createDirectories()

    // An unknown category maps to an empty list, so its directory is still created but nothing is
    // copied into it.
    val list = when (category) {
        "nlp" -> listOf("classify", "mistakes", "sarcastic", "summarize", "translate")
        "cleanup" -> listOf("odd_symbols", "phones", "zip")
        "enrich" -> listOf("address", "job_titles", "population")
        "generate" -> listOf(
            "description",
            "joke",
            "response",
            "seo",
            "twitter",
        )

        else -> emptyList()
    }

    copyFlatResource(Path("data", "prompts", category), list.map { "$it.json" }, categoryDir)
}

fun populatePrompts(destinationDataDir: Path) {
    // A non-empty destination skips every category, so new files are never added to an existing
    // directory.
    if (existsAndContainsData(destinationDataDir)) return

    destinationDataDir.createDirectories()

    val categories = listOf(
        "cleanup",
        "enrich",
        "generate",
        "nlp",
    )

    categories.forEach { category ->
        populatePromptCategory(destinationDataDir, category)
    }
}
