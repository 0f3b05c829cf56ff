package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.common.buildResolveTable
import ai.garrovio.backend.dataflow.processing.design.db.TableWithSchema
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableReference
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdMetaColumns
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.tools.coroutines.GarrovioDesignRunTimeouts
import ai.garrovio.tools.logging.SentryReporter
import ai.garrovio.types.identifiers.DeclaredNodeReference
import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.Sentry
import io.sentry.SpanStatus
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.withTimeout

class DesignNodeQueryManager(
    private val connectorProvider: ConnectorProvider,
    private val nodeProcessingStorage: NodeProcessingStorage
) : NodeQueryManager() {

    // Waits for the table with schema of every source node inside a local tracing span.
    private suspend fun Sequence<DeclaredNodeReference>.getSourcesInfo(
        node: CompiledNode,
        nodeProcessingStorage: NodeProcessingStorage
    ): Sequence<SourceInfo> {
        val operation = Throwable().stackTrace[1].let { "${it.className}.${it.methodName}" }
        val description = node.toString()
        val current = AtomicReference<ISpan?>(SentryReporter.currentSpan.get())
        if (current.get()?.isFinished == true) {
            SentryReporter.logger.debug(
                DesignNodeQueryManagerGetSourcesInfoInlinedLocalSpanClosure(current, description)
            )
            current.set(null)
        }
        val parentSpan: ISpan? = current.get()
        val span = parentSpan?.startChild(operation, description) ?: Sentry.startTransaction(operation, description)
        val spanName = span.let {
            when (it) {
                is ITransaction -> it.name
                else -> it.description
            }
        }
        SentryReporter.logger.debug(DesignNodeQueryManagerGetSourcesInfoInlinedLocalSpanClosure2("span", span, spanName))
        val previousSpan = SentryReporter.currentSpan.get()
        SentryReporter.currentSpan.set(span)
        val sourcesInfo = try {
            try {
                mapTo(ArrayList<TableWithSchema>()) {
                    withTimeout(GarrovioDesignRunTimeouts.WAIT_SCHEMA_TIMEOUT) {
                        waitTableWithSchema(it, nodeProcessingStorage)
                    }
                }
                    .asSequence()
                    .map {
                        with(it) {
                            toSourceInfo(this)
                        }
                    }
            } catch (e: Exception) {
                span.setThrowable(e)
                span.status = SpanStatus.INTERNAL_ERROR
                Sentry.captureException(e)
                throw e
            }
        } catch (e: Throwable) {
            SentryReporter.logger.debug(DesignNodeQueryManagerGetSourcesInfoInlinedLocalSpanClosure4("span", span, spanName))
            SentryReporter.currentSpan.set(previousSpan)
            span.finish()
            throw e
        }
        SentryReporter.logger.debug(DesignNodeQueryManagerGetSourcesInfoInlinedLocalSpanClosure3("span", span, spanName))
        SentryReporter.currentSpan.set(previousSpan)
        span.finish()
        return sourcesInfo
    }

    private fun sourceInfoMap(
        sourceTable: Table,
        physicalSchema: PhysicalTableSchema,
        nodeReference: DeclaredNodeReference
    ): SourceInfo {
        val preGraphviz = buildResolveTable(physicalSchema, sourceTable)

        val sourceTableAlias = TableReference(sourceTable, "FRD_" + sourceTable.nonQuotedTableName)
        val preGraphvizWithAlias = sourceTableAlias.filterOutIdMetaColumns()
        val postGraphviz = buildResolveTable(physicalSchema, sourceTableAlias)

        return SourceInfo(
            sourceTable,
            preGraphviz,
            sourceTableAlias,
            preGraphvizWithAlias,
            postGraphviz,
            physicalSchema,
            nodeReference.nodeId
        )
    }

    internal suspend fun processSQL(
        nodeReference: DeclaredNodeReference,
        nodeAlias: String,
        sql: String
    ): String =
        waitTableWithSchema(nodeReference, nodeProcessingStorage)
            .let { (table, physicalSchema) ->
                replaceNames(
                    sql,
                    table,
                    nodeAlias,
                    connectorProvider.designTimeDB.db,
                    physicalSchema.nonPreviewFields
                )
            }
}
