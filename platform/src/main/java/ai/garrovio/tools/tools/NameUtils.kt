package ai.garrovio.tools.tools

/** Names that do not clash with names already taken. */
object NameUtils {
    /** [name] when it is free, else [name] followed by the first number that makes it free (`aggregation1`). */
    fun generateName(name: String, usedNames: Set<String>): String {
        if (name !in usedNames) return name
        return generateSequence(1) { it + 1 }.map { "$name$it" }.first { it !in usedNames }
    }

    /**
     * The numbers already used with [name], sorted: 1 stands for [name] itself, n for `name n`.
     */
    fun getUsedIndexes(usedNames: Set<String>, name: String): List<Int> = usedNames.mapNotNull {
        when {
            it == name -> 1
            it.startsWith("$name ") -> it.removePrefix("$name ").toIntOrNull()
            else -> null
        }
    }.sorted()

    /**
     * [desiredName] when no other item holds it ([currentName] is the item's own name), else
     * [desiredName] followed by the next free number (`Name 2`).
     */
    fun newName(takenNames: Set<String>, currentName: String, desiredName: String): String {
        val others = takenNames - currentName
        if (desiredName !in others) return desiredName
        val used = getUsedIndexes(others, desiredName)
        return "$desiredName ${(used.lastOrNull() ?: 1) + 1}"
    }
}
