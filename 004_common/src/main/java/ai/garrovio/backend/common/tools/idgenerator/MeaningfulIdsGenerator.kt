package ai.garrovio.backend.common.tools.idgenerator

import kotlin.random.Random

/** Names that people can tell apart and remember, made of words of [AdjectiveIdStore], for new items named by no one. */
class MeaningfulIdsGenerator(private val random: Random = Random.Default) {
    /** Two different adjectives, each capitalized: `Brave Curious`. */
    fun generateTitleCaseId(): String {
        val words = AdjectiveIdStore.list.distinct()
        val first = words[random.nextInt(words.size)]
        val second = words.filter { it != first }.let { it[random.nextInt(it.size)] }
        return listOf(first, second).joinToString(" ") { word -> word.replaceFirstChar { it.titlecase() } }
    }
}
