package ai.garrovio.backend.dataflow.processing.runtime

/**
 * Represents an SQL statement to be executed at runtime, along with metadata about its execution.
 *
 * This class encapsulates not just the SQL query itself, but also additional information
 * needed for proper execution and error handling.
 *
 * Example:
 * ```
 * val statement = SQLRuntimeItem(
 *     sql = "SELECT * FROM users WHERE active = true",
 *     description = "Fetching active users",
 *     canFail = true
 * )
 * ```
 *
 * Properties:
 * * @property sql The SQL query string to be executed
 * * @property description A human-readable description of what the SQL does
 * * @property canFail Indicates whether this SQL execution is allowed to fail.
 */
data class SQLRuntimeItem(
    val sql: String,
    val description: String,
    val canFail: Boolean = false
)
