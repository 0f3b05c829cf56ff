package ai.garrovio.graph.utils

import ai.garrovio.graph.types.NodeSQLReplacements
import ai.garrovio.types.graph.field.InputInfo

/** Text tools for the SQL of nodes. */
object StringUtils {
    private val quoteChars = listOf('\'', '"')

    /**
     * [sql] with [transform] applied to its parts outside quotes. Texts in single or double quotes are
     * left as they are, except for the quote characters in [ignoredQuotes], which are read as plain
     * characters (so that a quoted name can be matched). A doubled quote inside quotes stands for itself.
     */
    fun processBetweenQuotes(sql: String, ignoredQuotes: List<Char> = emptyList(), transform: (String) -> String): String {
        val delimiters = quoteChars - ignoredQuotes.toSet()
        val result = StringBuilder(sql.length)
        val plain = StringBuilder()
        var i = 0
        while (i < sql.length) {
            val c = sql[i]
            if (c !in delimiters) {
                plain.append(c)
                i++
                continue
            }
            result.append(transform(plain.toString()))
            plain.setLength(0)
            var end = i + 1
            while (end < sql.length) {
                if (sql[end] == c) {
                    if (end + 1 < sql.length && sql[end + 1] == c) end += 2 else break
                } else end++
            }
            val stop = minOf(end + 1, sql.length)
            result.append(sql, i, stop)
            i = stop
        }
        result.append(transform(plain.toString()))
        return result.toString()
    }

    /**
     * [sql] with each name of [replacements] (a key) replaced by its value, where it stands as a whole
     * word; longer names first, so that a name is not taken for the start of another.
     */
    fun applySQLReplacements(sql: String, replacements: Map<String, String>): String {
        if (replacements.isEmpty()) return sql
        val names = replacements.keys.filter { it.isNotEmpty() }.sortedByDescending { it.length }
        if (names.isEmpty()) return sql
        val regex = Regex(names.joinToString("|") { "(?<!\\w)" + Regex.escape(it) + "(?!\\w)" })
        return regex.replace(sql) { match -> replacements.getValue(match.value) }
    }

    /** System names for the inputs [inputs]: `table_1`, and `t1_c1`, `t1_c2` ... for its columns. */
    fun generateReplacements(inputs: List<InputInfo>): List<NodeSQLReplacements> =
        inputs.mapIndexed { index, input ->
            val table = index + 1
            NodeSQLReplacements(
                nodeId = input.nodeId,
                nodeSystemName = "table_$table",
                systemToHuman = input.fields.withIndex().associate { (column, field) -> "t${table}_c${column + 1}" to field.name },
            )
        }

    /** Every system name of [replacements] with the name it stands for: the inputs' aliases and their column names. */
    fun toMap(replacements: List<NodeSQLReplacements>, inputs: List<InputInfo>): Map<String, String> {
        val aliases = inputs.associate { it.nodeId to it.alias }
        return buildMap {
            replacements.forEach { replacement ->
                put(replacement.nodeSystemName, aliases[replacement.nodeId] ?: replacement.nodeSystemName)
                putAll(replacement.systemToHuman)
            }
        }
    }
}
