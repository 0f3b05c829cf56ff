/*
 * Carries a Long outcome; it is boxed when handled as ExecResult and stays inline only where typed
 * as LongResult.
 */
package ai.garrovio.backend.db.common.sqlBuilder.statements.api

@JvmInline
value class LongResult(
    val value: Long,
) : ExecResult
