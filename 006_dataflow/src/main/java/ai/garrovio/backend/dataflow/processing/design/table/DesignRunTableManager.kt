/*
 * Manages the physical tables that hold each node's data during design runs of a flow: it reuses a
 * table when it can, creates one when it must, looks up table metadata and deletes tables.
 * createOrGetTableForNode asks existingDataTable for either a table that already holds rows or an
 * empty record that is still reusable. If neither is found, the repository creates a new record
 * and the physical table is then created in the database. Deletions go through the repository, and
 * a garbage-collection pass follows only when at least one record was removed.
 */
package ai.garrovio.backend.dataflow.processing.design.table

import ai.garrovio.backend.dataflow.db.TableDefinition
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignExecutor
import ai.garrovio.backend.dataflow.processing.design.db.TableWithSchema
import ai.garrovio.backend.dataflow.processing.design.domain.FetchIdWithTable
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.exists
import ai.garrovio.backend.repositories.gc.AppGarbageCollector
import ai.garrovio.backend.repositories.jobrun.design.DesignRunTableInfo
import ai.garrovio.backend.repositories.jobrun.design.DesignRunTablesRepository
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.schema.previewPhysicalTableSchema
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.HashId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

class DesignRunTableManager(
    private val garbageCollector: AppGarbageCollector,
    private val designRunTablesRepository: DesignRunTablesRepository
) {
    /*
    Table is considered to be "suitable" for reuse if
    1) it was created from the same dictionary hash
    2) it has the same draft state
    3) old table should be empty and have same schema
     */
    suspend fun createOrGetTableForNode(
        flowId: FlowId,
        nodeReference: DeclaredNodeReference,
        schema: LogicalTableSchema,
        db: Database,
        dictionaryHash: HashId? = null,
        nodeIsDraft: Boolean = true,
        shouldRefreshNode: Boolean = false
    ): FetchIdWithTable? {
        // 1. Try to find existing node data
        val (existingDataTable, suitableDesignRunTableInfo) = if (shouldRefreshNode) {
            // With shouldRefreshNode set, the lookup is skipped, so a new record and physical
            // table are created even when a matching one exists.
            Pair(null, null)
        } else {
            existingDataTable(flowId, nodeReference, db, nodeIsDraft, dictionaryHash, schema)
        }

        // 2. If there is a suitable table, and something already uploaded to that table, result fetchId is found
        if (existingDataTable != null) {
            // A table that already has rows is returned as it is, with its row count and exists =
            // true.
            return existingDataTable
        }

        // 3. If there is not suitable table - create a new one
        val designRunTableInfo = suitableDesignRunTableInfo ?: run {
            // If the repository returns no record, error() throws IllegalStateException and
            // nothing is created in the database.
            val runTable = designRunTablesRepository.create(
                flowId = flowId,
                nodeReference = nodeReference,
                dictionaryHash = dictionaryHash,
                schema = schema,
                nodeIsDraft = nodeIsDraft
            ) ?: error("No design run table created for ${nodeReference.display()}")
            // The physical table is created right after its record, so the returned
            // FetchIdWithTable never points at a table that is missing from the database.
            db.createPhysicalTable(runTable.table, db.isEmbedded)
            runTable
        }

        return designRunTableInfo.let {
            // size is 0 in both cases: the table is either brand new or a reused one that
            // getExistingTable found empty. exists is true only when an existing table is reused.
            FetchIdWithTable(
                fetchId = it.fetchId,
                size = 0L,
                table = designRunTableInfo.table,
                exists = suitableDesignRunTableInfo != null
            )
        }
    }

    private suspend fun existingDataTable(
        flowId: FlowId,
        nodeReference: DeclaredNodeReference,
        db: Database,
        nodeIsDraft: Boolean,
        dictionaryHash: HashId?,
        schema: LogicalTableSchema
    ): Pair<FetchIdWithTable?, DesignRunTableInfo?> {
        // The record is looked up by flow and node reference. With no record, designRunTable stays
        // null and the suitability check returns null.
        val designRunTable = designRunTablesRepository.getDesignRunTable(flowId, nodeReference)?.let {
            logger.debug { "Try to find existing node data for reference: $nodeReference" }
            val existingDataTable = getExistingTable(db, it)
            if (existingDataTable != null) {
                // First case - there is an existing data, no need to continue processing
                logger.debug { "Found node data for reference: $nodeReference" }
                // let is inline, so this return leaves existingDataTable directly and skips the
                // suitability checks.
                return Pair(existingDataTable, null)
            }
            logger.debug { "Not found node data for reference: $nodeReference" }
            // A record without rows stays a reuse candidate only while its physical table still
            // exists in the database. Otherwise the result is null, which leads to a new table
            // being created.
            it.takeIf { info -> info.physicalTable.table.exists(db) }
        }
        val suitableDesignRunTableInfo = getSuitableDesignRunTableInfo(
            designRunTable = designRunTable,
            nodeIsDraft = nodeIsDraft,
            dictionaryHash = dictionaryHash,
            schema = schema
        )
        return Pair(null, suitableDesignRunTableInfo)
    }

    /**
     * Returns a result only for tables that have rows. An empty table, an unreadable one or a
     * missing record gives null.
     */
    suspend fun getDesignRunTable(db: Database, flowId: FlowId, nodeReference: DeclaredNodeReference): FetchIdWithTable? {
        return designRunTablesRepository.getDesignRunTable(flowId, nodeReference)?.let {
            getExistingTable(db, it)
        }
    }

    private fun getSuitableDesignRunTableInfo(
        designRunTable: DesignRunTableInfo?,
        nodeIsDraft: Boolean,
        dictionaryHash: HashId?,
        schema: LogicalTableSchema
    ): DesignRunTableInfo? {
        // if there is no table, it is not suitable
        designRunTable ?: return null

        // if nodeIsDraft type mismatched to existing one, it is not suitable
        if (nodeIsDraft != designRunTable.nodeIsDraft) return null

        // if dictionary mismatched to existing one, it is not suitable
        if (dictionaryHash != designRunTable.dictionaryHash) return null

        // if schema mismatched to existing one, it is not suitable
        val existingTableFields = designRunTable.physicalTableSchema.fields.toSet()
        // Fields are compared as sets, so order does not matter: fields [a, b] and [b, a] count as
        // the same schema.
        val physicalTableFields = schema.previewPhysicalTableSchema.fields.toSet()
        return if (existingTableFields == physicalTableFields) {
            designRunTable
        } else {
            null
        }
    }

    suspend fun getExistingTable(
        db: Database,
        designRunTable: DesignRunTableInfo
    ): FetchIdWithTable? {
        val fetchId = designRunTable.fetchId
        try {
            // If the count query throws, the failure is logged as a missing table and the count is
            // taken as 0. That value then falls into the empty branch and yields null.
            val totalCount = try {
                DBDesignExecutor.dataSize(db, designRunTable.physicalTable.table)
            } catch (e: Exception) {
                logger.info { "Table miss, record $fetchId exists, but table not" }
                0L
            }

            return if (totalCount > 0) {
                FetchIdWithTable(fetchId, totalCount, designRunTable.table, exists = true)
            } else {
                logger.warn { "Existing processed node table($fetchId) was empty, force re-process" }
                null
            }
        } catch (e: Exception) {
            // Any other exception is logged with an empty message and treated as no existing data.
            logger.error(e) { }
            return null
        }
    }

    suspend fun getTableWithSchemaOrNull(
        flowId: FlowId,
        nodeReference: DeclaredNodeReference
    ): TableWithSchema? {
        // Only the repository lookup is timed, on the monotonic clock. A lookup slower than 100 ms
        // is logged as a warning together with the flow and node reference.
        val warnThreshold = 100.toDuration(DurationUnit.MILLISECONDS)
        val mark = TimeSource.Monotonic.markNow()
        val metadata = designRunTablesRepository.getDesignRunTable(flowId, nodeReference)?.run {
            // The table is exposed without its preview fields but paired with the full physical
            // schema.
            TableWithSchema(physicalTable.tableWithoutPreviewFields, physicalTable.physicalTableSchema, nodeReference)
        }
        val duration = mark.elapsedNow()
        if (duration > warnThreshold) {
            logger.warn(DesignRunTableManagerClosure(duration, flowId, nodeReference))
        }
        return metadata
    }

    suspend fun getTableDefinition(flowId: FlowId, fetchId: FetchId): TableDefinition? {
        // Looks the record up by fetchId instead of node reference, and returns null when no
        // record matches.
        return designRunTablesRepository.getDesignRunTable(flowId, fetchId)?.let { TableDefinition.fromRunInfo(it) }
    }

    suspend fun checkFetchId(flowId: FlowId, fetchId: FetchId): Boolean {
        return designRunTablesRepository.checkFetchId(flowId, fetchId)
    }

    suspend fun deleteTableForNode(flowId: FlowId, nodeReference: DeclaredNodeReference): Int {
        return designRunTablesRepository.deleteTableForNode(flowId, nodeReference).also {
            // Garbage collection runs only when something was deleted. Unlike in cleanTablesFor,
            // an exception from collectGarbage is not caught here and reaches the caller.
            if (it != 0) {
                garbageCollector.collectGarbage()
            }
        }
    }

    suspend fun cleanTablesFor(flowId: FlowId) {
        val deleted = designRunTablesRepository.deleteTablesForFlow(flowId)
        if (deleted != 0) {
            logger.info { "Clean tables ${flowId.display()}: deleted = $deleted" }
            // A failed garbage-collection pass is only logged as a warning, so the caller still
            // completes after the records are deleted.
            try {
                garbageCollector.collectGarbage()
            } catch (e: Exception) {
                logger.warn { e.message }
            }
        }
    }

    private companion object {
        val logger = KotlinLogging.logger {  }
    }
}
