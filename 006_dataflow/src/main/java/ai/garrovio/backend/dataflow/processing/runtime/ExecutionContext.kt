/*
 * Contract that exposes a database transaction and whether batched SQL execution is supported.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction

interface ExecutionContext {
    val transaction: Transaction
    val batchSQLExecutionSupported: Boolean
}
