package ai.garrovio.backend.dataflow.processing.runtime

/**
 * Represents a collection of SQL operations, including SQL statements and their corresponding
 * drop SQL for cleanup.
 *
 * Used to manage and organize different types of SQL operations:
 * * @property sql Main SQL statements to execute with their metadata
 * * @property dropSQL SQL statements for dropping created objects
 * * @property destinationDropSQL SQL statements for dropping destination objects
 *
 * This class allows for grouping related SQL statements that should be managed together.
 */
data class SQLWithDrop(
    val sql: List<SQLRuntimeItem>,
    val dropSQL: List<String>,
    val destinationDropSQL: List<String>
) {
    /**
     * Combines two SQLWithDrop instances by concatenating their respective lists.
     *
     * @param other The SQLWithDrop instance to combine with this one
     * @return A new SQLWithDrop instance containing the combined lists
     */
    operator fun plus(other: SQLWithDrop): SQLWithDrop = SQLWithDrop(
        sql = sql + other.sql,
        dropSQL = dropSQL + other.dropSQL,
        destinationDropSQL = destinationDropSQL + other.destinationDropSQL
    )

    companion object {
        /**
         * Shared SQLWithDrop instance with all lists empty.
         */
        val empty: SQLWithDrop = SQLWithDrop(emptyList(), emptyList(), emptyList())

    }
}
