/*
 * Connector that receives an already-connected Database at construction, so db never waits;
 * batched SQL execution is enabled.
 */
package ai.garrovio.backend.db.common.connectors

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.connectors.ConnectorMeta

open class ConnectorImpl(
    override val db: Database,
    override val connectorMeta: ConnectorMeta,
    override val expressionCompiler: ExpressionCompiler
) : Connector {
    override val batchSQLExecution = true
}
