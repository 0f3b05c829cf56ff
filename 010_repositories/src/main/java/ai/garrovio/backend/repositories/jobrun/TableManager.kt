/*
 * Turns user-table records kept by a repository into physical table definitions and creates those
 * tables in a database. In createOrGetTable, the repository picked by the embedded flag supplies
 * or registers the record. Two Table shapes with the same path are then built from the schema,
 * creation runs unless it is postponed, and everything is wrapped in a CreatedTable. The
 * companion's toTable and toDBUnitPath derive the table name and columns, and the other public
 * members use them. Init, existence and row-count checks run against the provider's design-time
 * database, and external tables are exposed under an alias rather than copied.
 */
package ai.garrovio.backend.repositories.jobrun

import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.db.common.connectors.ExecutionDB
import ai.garrovio.backend.db.common.sqlBuilder.Alias
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.IdentifierManager
import ai.garrovio.backend.db.common.sqlBuilder.connection.registerColumns
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.common.sqlBuilder.exists
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import ai.garrovio.backend.repositories.schema.PhysicalTable
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.backend.repositories.user.tables.UserTableKind
import ai.garrovio.backend.repositories.user.tables.UserTablesRepository
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryFS
import ai.garrovio.core.api.database.DatabaseUnit
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.Node
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue

/**
 * Holds no mutable state of its own: the connector provider and the user-table repository are the
 * only dependencies, and every per-table fact comes from those calls.
 */
class TableManager(
    val lifetime: Lifetime,
    val connectorProvider: ConnectorProvider,
    private val userTablesRepository: UserTablesRepository
) {
    /**
     * Created drops everything and CleanedAndCreated runs a manual drop; any other InitResult
     * leaves the database untouched. The cast fails with ClassCastException if the design-time
     * connector is not an ExecutionDB.
     */
    fun initDB(initResult: InitResult) {
        val internalUserTablesDB = connectorProvider.designTimeDB as ExecutionDB
        if (initResult == InitResult.Created) {
            internalUserTablesDB.dropAll()
        }
        if (initResult == InitResult.CleanedAndCreated) {
            internalUserTablesDB.manualDrop()
        }
    }

    /**
     * Both Tables get identical arguments apart from the schema, so they share one DBUnitPath; the
     * second keeps only nonPreviewFields, so it is the full table minus its preview columns.
     */
    private fun createPhysicalTable(
        kind: UserTableKind,
        physicalTableId: Int,
        ownerId: String,
        physicalTableSchema: PhysicalTableSchema,
        tableType: TableType,
        tableCreationConfig: TableCreationConfig
    ): PhysicalTable {
        val table = toTable(kind, physicalTableId, ownerId, physicalTableSchema, tableType, tableCreationConfig)
        val tableWithoutPreviewColumns = toTable(
            kind,
            physicalTableId,
            ownerId,
            PhysicalTableSchema(physicalTableSchema.nonPreviewFields),
            tableType,
            tableCreationConfig
        )

        return PhysicalTable(
            table,
            tableWithoutPreviewColumns,
            physicalTableSchema
        )
    }

    suspend fun createTablesOrUpdate() {
        val internalUserTablesDB = connectorProvider.designTimeDB as ExecutionDB
        internalUserTablesDB.createTablesOrUpdate()
    }

    suspend fun createOrGetTable(
        kind: UserTableKind,
        ownerId: String,
        physicalTableSchema: PhysicalTableSchema,
        db: Database,
        tableCreationConfig: TableCreationConfig
    ): CreatedTable {
        val isEmbedded = db.isEmbedded
        val userRepository = getUserRepository(isEmbedded)
        // The repository decides whether the record already existed; that flag is not used to skip
        // the physical step here and is only forwarded to CreatedTable.
        val (userTable, tableExists) = userRepository.createOrGetTable(
            ownerId,
            kind,
            physicalTableSchema,
            tableCreationConfig
        )

        // The timer covers both building the definition and the optional DDL call; a run over one
        // second only logs a warning, and the table is still returned.
        val physicalTable = measureTimedValue {
            val table = createPhysicalTable(
                kind,
                userTable.id.id,
                ownerId,
                physicalTableSchema,
                userTable.tableType,
                tableCreationConfig
            )
            // When creation is postponed, only the in-memory definition is built and nothing is
            // executed against db.
            if (!tableCreationConfig.postponeCreationExecution) {
                db.createPhysicalTable(table.table, db.isEmbedded)
            }
            table
        }.also { physicalTableWithDuration ->
            if (physicalTableWithDuration.duration > 1.seconds) {
                logger.warn { "Creating table took too long: ${physicalTableWithDuration.duration}. Table: $userTable" }
            }
        }.value

        return CreatedTable.create(
            physicalTable,
            db,
            tableCreationConfig,
            userTable.id,
            tableExists
        )
    }

    suspend fun getPhysicalTable(embeddedDB: Boolean, userTableId: UserTableId, node: Node? = null): PhysicalTable =
        getUserRepository(embeddedDB).getPhysicalTable(userTableId, node)

    /**
     * Always queries the design-time database, whichever database the table was created in.
     */
    suspend fun dataTableExists(table: Table): Boolean {
        val db = connectorProvider.designTimeDB.db
        return transaction(db = db, name = "dataTableExists") {
            table.exists(db)
        }
    }

    suspend fun dataTableSize(table: Table): Long {
        val db = connectorProvider.designTimeDB.db
        return transaction(db = db, name = "dataTableSize") {
            // Counts rows through a full select inside a named transaction, so cost grows with
            // table size.
            table.selectAll().count(this)
        }
    }

    suspend fun getArtefactTable(embeddedDB: Boolean, ownerId: String, node: Node? = null): PhysicalTable =
        getUserRepository(embeddedDB).getArtefactPhysicalTable(ownerId, node)

    fun createTableForExternalTable(
        ownerId: String,
        tableMeta: DatabaseUnit,
        identifierManager: IdentifierManager
    ): Alias {
        var columnName = "id"
        var counter = 0
        while (tableMeta.columns.any { it.name == columnName }) {
            columnName = "garrovio_id_${++counter}"
        }

        // The system-table path uses physicalTableId 0 and the external unit's type; only its
        // generated name is used, as the alias.
        val table = Table(
            toDBUnitPath(
                kind = UserTableKind.SystemTable,
                physicalTableId = 0,
                ownerId = ownerId,
                tableType = tableMeta.type
            )
        )

        // Points at the external unit's own name, schema and catalog, so queries read the external
        // data in place.
        val originalTable = Table(
            DBUnitPath(
                tableMeta.name,
                tableMeta.schema,
                tableMeta.catalog,
                type = tableMeta.type
            )
        )

        // Columns are registered on the external table through the identifier manager, not on the
        // generated one.
        tableMeta.registerColumns(originalTable, identifierManager)

        return Alias(
            delegate = originalTable,
            alias = table.tableName
        )
    }

    companion object {
        val logger = KotlinLogging.logger { }

        /**
         * Values from the creation config override catalog, schema and name; a null name falls
         * back to the generated system name.
         */
        fun toTable(
            kind: UserTableKind,
            physicalTableId: Int,
            ownerId: String,
            schema: PhysicalTableSchema,
            tableType: TableType,
            tableCreationConfig: TableCreationConfig,
        ): Table {
            return toTable(
                schema,
                toDBUnitPath(
                    kind = kind,
                    physicalTableId = physicalTableId,
                    ownerId = ownerId,
                    catalog = tableCreationConfig.catalogToUse,
                    schema = tableCreationConfig.schemaToUse,
                    name = tableCreationConfig.nameToUse,
                    tableType = tableType
                )
            )
        }

        fun toTable(schema: PhysicalTableSchema, dbUnitPath: DBUnitPath): Table {
            val table = Table(dbUnitPath)
            // Any field whose type exprTypeToColumnType maps to null gets no column, so the Table
            // can have fewer columns than the schema has fields. Each column uses systemName as
            // its physical name and keeps name as its logical name.
            schema.fields.forEach { field ->
                // Semantic types are stored as their underlying primitive type
                val underly = when (val type = field.type) {
                    is PrimitiveType,
                    is ArrayType,
                    is ObjectType -> type

                    is SemanticType -> type.underlyingPrimitive
                }
                exprTypeToColumnType(underly as ExpressionType, true)?.let {
                    table.registerColumn(
                        name = field.systemName,
                        logicalName = field.name,
                        type = it,
                    )
                }
            }
            return table
        }

        private fun toDBUnitPath(
            kind: UserTableKind,
            physicalTableId: Int,
            ownerId: String,
            catalog: String? = null,
            schema: String? = null,
            name: String? = null,
            tableType: TableType,
        ): DBUnitPath {
            // The generated name is uppercased, for example a generated "ut_x" becomes "UT_X"; an
            // explicit name is used exactly as given.
            return DBUnitPath(
                name ?: kind.systemTableName(ownerId, physicalTableId, tableType).uppercase(),
                schema,
                catalog,
                type = tableType
            )
        }
    }

    /**
     * The base repository chooses the embedded or non-embedded implementation; every lookup in
     * this class goes through this choice.
     */
    suspend fun getUserRepository(isEmbeddedDB: Boolean): UserTablesRepository =
        userTablesRepository.getRightUserRepository(isEmbeddedDB)

    /**
     * Only a UserTablesRepositoryFS deletes anything; for any other repository the call does
     * nothing and raises no error.
     */
    suspend fun deleteTable(isEmbeddedDB: Boolean, userTableId: UserTableId) {
        getUserRepository(isEmbeddedDB).let { repo ->
            if (repo is UserTablesRepositoryFS) {
                repo.delete(userTableId)
            }
        }
    }
}
