/*
 * One shared instance stands for a statement whose execution returns no value.
 */
package ai.garrovio.backend.db.common.sqlBuilder.statements.api

object UnitResult : ExecResult
