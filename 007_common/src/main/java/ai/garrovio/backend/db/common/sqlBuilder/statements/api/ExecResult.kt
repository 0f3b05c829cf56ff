/*
 * Marks what running a statement can return; being sealed, its implementations must share this
 * package and module, so a when over it can be exhaustive.
 */
package ai.garrovio.backend.db.common.sqlBuilder.statements.api

sealed interface ExecResult
