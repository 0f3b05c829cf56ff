/*
 * Carries an Int outcome; it is boxed when handled as ExecResult and stays inline only where typed
 * as IntResult.
 */
package ai.garrovio.backend.db.common.sqlBuilder.statements.api

@JvmInline
value class IntResult(
    val value: Int,
) : ExecResult
