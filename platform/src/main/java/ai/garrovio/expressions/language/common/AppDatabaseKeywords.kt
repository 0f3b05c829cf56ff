package ai.garrovio.expressions.language.common

/** The reserved words of the expression language, and the SQL of the row number that `RowNum()` reads. */
object AppDatabaseKeywords {
    const val TRUE = "true"
    const val FALSE = "false"
    const val NULL = "null"
    const val FLOW = "flow"
    const val TARGET = "target"
    val operators: Set<String> = setOf("and", "or", "not")

    /** The column of the row number that `RowNum()` compiles to. */
    const val ROW_NUMBER_COLUMN = "RowNum"

    /**
     * The select item numbering the rows of the table [tableIdentity] as [ROW_NUMBER_COLUMN]: in their
     * stored order in a draft (design) table, whose rows carry SYSTEM_ROW_ID, otherwise as read.
     */
    fun getRowNumberQuery(tableIdentity: String, isDraft: Boolean): String {
        val order = if (isDraft) "ORDER BY $tableIdentity.\"SYSTEM_ROW_ID\"" else ""
        return "ROW_NUMBER() OVER ($order) AS \"$ROW_NUMBER_COLUMN\""
    }
}
