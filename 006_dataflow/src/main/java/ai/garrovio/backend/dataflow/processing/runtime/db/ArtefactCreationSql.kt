package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.runtime.JobRunTableManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeNodeQueryManager
import ai.garrovio.backend.dataflow.processing.runtime.SQLRuntimeItem
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.nodes.provider.ArtefactProvider

data class ArtefactCreationSql (
        val creationSQL: List<SQLRuntimeItem>,
        val inserts: List<SQLRuntimeItem>,
        val dropSQL: List<String>
    )

/**
 * The artefact table of each node of [nodes], of the node's artefact schema, in [db]: with
 * [postponeCreation] its creation is given as SQL to run with the job run's other statements, otherwise the
 * table is created right away. An artefact provider has no rows of its own to insert: the node's run fills
 * what it keeps, so [ArtefactCreationSql.inserts] holds none.
 */
suspend fun generateArtefactCreationSql(
    nodeQueryManager: RuntimeNodeQueryManager,
    jobRunTableManager: JobRunTableManager,
    nodes: Collection<ArtefactProvider>,
    db: Database,
    tableCreationConfig: TableCreationConfig,
    postponeCreation: Boolean = true,
): ArtefactCreationSql {
    val config = tableCreationConfig.copy(
        postponeCreationExecution = postponeCreation,
        generateCreationSql = postponeCreation,
    )
    val created = nodes.filterIsInstance<CompiledNode>().map { node ->
        node to jobRunTableManager.createTableForArtefact(
            nodeQueryManager.getInTableIdForCompiledNode(node),
            node as ArtefactProvider,
            db,
            config,
        )
    }
    return ArtefactCreationSql(
        creationSQL = created.flatMap { (node, table) ->
            table.creationSql.map { SQLRuntimeItem(it, "Creating artefact table of ${node.nodeReference.display()}") }
        },
        inserts = emptyList(),
        dropSQL = created.flatMap { (_, table) -> table.dropSql },
    )
}
