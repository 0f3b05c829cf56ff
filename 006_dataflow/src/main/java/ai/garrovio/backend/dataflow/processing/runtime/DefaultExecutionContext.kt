/*
 * Immutable value implementation of ExecutionContext, pairing a transaction with a batch-SQL
 * capability flag.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction

internal data class DefaultExecutionContext (
    override val transaction: Transaction,
    override val batchSQLExecutionSupported: Boolean
) : ExecutionContext
