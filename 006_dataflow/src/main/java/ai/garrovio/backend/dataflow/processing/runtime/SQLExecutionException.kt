/*
 * Wraps a failed statement's error together with its SQL text and description.
 */
package ai.garrovio.backend.dataflow.processing.runtime

class SQLExecutionException(
    val t: Throwable,
    val sql: String,
    val description: String
) : Throwable(t.message, t.cause)
