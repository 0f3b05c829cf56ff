/*
 * Wraps a cause that may be null, and sets no message of its own.
 */
package ai.garrovio.backend.dataflow.processing.design.errors

class GPTGeneratedSQLException(override val cause: Throwable?) : Exception()
