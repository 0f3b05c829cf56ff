/*
 * Turns one graph node's compiled query into an ordered list of SQL steps for a
 * SQLRuntimeExecutor, plus the drop statements the caller can run afterwards.
 * constructSQLRuntimeExecutor first inlines earlier nodes' queries into the node's query as WITH
 * entries, then buildNodeTableSQL picks a strategy from the node's type. Database destinations go
 * through buildDestinationNodeTableSQL, which chooses a view, a recreate, a plain create, a merge
 * or an insert. Other nodes become either a view or a created table filled by INSERT ... SELECT.
 * Drops for intermediate tables are returned as dropSQL and drops for destination objects as
 * destinationDropSQL, so the caller can treat the two groups differently.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.runtime.NodeQuery
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExecutorCreated
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeNodeQueryManager
import ai.garrovio.backend.dataflow.processing.runtime.SQLRuntimeExecutor
import ai.garrovio.backend.dataflow.processing.runtime.SQLRuntimeItem
import ai.garrovio.backend.dataflow.processing.runtime.SQLWithDrop
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.RawExpression
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.exists
import ai.garrovio.backend.db.common.sqlBuilder.filterNonAutoIncColumns
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import ai.garrovio.backend.db.common.sqlBuilder.statements.InsertSelectStatement
import ai.garrovio.core.graph.introspection.kind.enums.MaterializationOption
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredChartNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFileDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowDestinationNode
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Holds no state of its own apart from the logger, so its functions depend only on their
 * arguments.
 */
object SQLRuntimeExecutorFactory {

  val logger: KLogger = KotlinLogging.logger {}

  fun constructSQLRuntimeExecutor(
    nodeQueryManager: RuntimeNodeQueryManager,
    connector: Connector,
    previousQueries: List<NodeQuery>,
    persistentQuery: NodeQuery,
    tableCreationConfig: TableCreationConfig,
    compiledGraph: CompiledGraph,
    systemTablesAsViews: Boolean
  ): RuntimeExecutorCreated {
    // importPreviousQueries changes persistentQuery's query in place and returns the same
    // NodeQuery, so the WITH entries already exist when the table SQL is built from it.
    val nodeQuery = importPreviousQueries(persistentQuery, previousQueries, connector.db)
    return buildNodeTableSQL(
      nodeQuery,
      connector,
      nodeQueryManager,
      tableCreationConfig,
      compiledGraph,
      systemTablesAsViews
    )
  }

  private fun importPreviousQueries(
    nodeQuery: NodeQuery,
    previousQueries: List<NodeQuery>,
    db: Database
  ): NodeQuery {
    // A node without a query has nothing to attach the previous queries to, so they are ignored.
    val targetQuery = nodeQuery.query ?: return nodeQuery
    // Each previous query that has a query becomes one WITH entry, added in list order. The entry
    // is named by its table's quoted name, with a column list of physical names, for example a
    // table T with columns a and b gives `"T" (a, b) as (...)`.
    for ((_, previousQuery, systemTable) in previousQueries.filter { it.query != null }) {
      // The null check inside filter does not smart-cast the destructured value, so it is asserted
      // again here.
      requireNotNull(previousQuery) { "filter guarantees it" }
      targetQuery.with {
        val columns = systemTable.columns
        val tableDefinition = buildString {
          append(db.identifierManager.quote(systemTable.nonQuotedTableName))
          // With no columns the entry is just the table name, and no column list is written.
          if (columns.isNotEmpty()) {
            columns.joinTo(this, prefix = " (", postfix = ")") { column ->
              db.identifierManager.quoteTokenIfPossible(column.physicalName)
            }
          }
        }
        +"$tableDefinition as ("
        +queryWithCasts(
          previousQuery.prepareSQL(db),
          db,
          columns
        )
        +")"
      }
    }
    return nodeQuery
  }

  private fun buildNodeTableSQL(
    rootSQL: NodeQuery,
    connector: Connector,
    nodeQueryManager: RuntimeNodeQueryManager,
    tableCreationConfig: TableCreationConfig,
    graph: CompiledGraph,
    systemTablesAsViews: Boolean
  ): RuntimeExecutorCreated {
    // NodeQuery destructures in this order: node, query, table, creation statements, drop
    // statements.
    val (rootNode, rootQuery, rootSQLTable, tableCreationSQL, tableDropSQL) = rootSQL
    val db = connector.db

    // The branches are checked in order. Database destinations come first, then subflow
    // destinations, then the view case. Views are used only when systemTablesAsViews is set and
    // the node is neither a file destination nor an editable source. Everything else falls through
    // to create plus insert.
    val sqlWithDrop = when {
      rootNode is DeclaredDatabaseDestinationNode ->
        buildDestinationNodeTableSQL(
          rootSQL,
          connector,
          nodeQueryManager,
          tableCreationConfig,
          graph
        )

      rootNode is DeclaredSubflowDestinationNode ->
        buildTableInsert(
          rootSQL,
          connector,
          isDestination = false
        )

      rootNode !is DeclaredFileDestinationNode &&
          rootNode !is DeclaredEditableSourceNode &&
          systemTablesAsViews -> {
        // A view node without a query produces an empty SQLWithDrop, so no SQL runs for it.
        if (rootQuery != null)
          prepareQueryForView(
            rootSQLTable,
            db,
            rootQuery,
            rootNode.description,
            false
          )
        else SQLWithDrop.empty
      }

      else -> {
        // Unlike buildTableInsert, this path adds no drop before the creation statements. The
        // creation statements run first and the insert runs after them.
        val sqlRuntimeItems = tableCreationSQL.map { tableCreation ->
          SQLRuntimeItem(
            tableCreation,
            "Creating table for ${rootNode.description}"
          )
        }
        // Inserts for chart nodes are flagged as destination inserts. With no query the table is
        // created but left empty.
        val sqlRuntimeInsert = if (rootQuery != null) listOf(
          SQLRuntimeItem(
            InsertSelectStatement(
              rootSQLTable,
              rootSQLTable.columns.filterNonAutoIncColumns(db),
              rootQuery,
              isDestinationInsert = rootNode is DeclaredChartNode
            ).prepareSQL(db),
            "Executing ${rootNode.description}"
          )
        ) else emptyList()
        // Tables for file destinations and charts get no drop statements, so they remain after the
        // run. Other tables return their drop SQL as cleanup dropSQL, and no destination drops are
        // returned.
        SQLWithDrop(
          sqlRuntimeItems + sqlRuntimeInsert,
          if (rootNode is DeclaredFileDestinationNode || rootNode is DeclaredChartNode)
            emptyList()
          else tableDropSQL,
          emptyList()
        )
      }
    }

    // Only the statement list goes into the executor; both drop lists are returned to the caller
    // separately.
    val (sqlList, dropSQL, destinationDropSQL) = sqlWithDrop
    return RuntimeExecutorCreated(
      SQLRuntimeExecutor(
        sqlList
      ),
      dropSQL,
      destinationDropSQL
    )
  }

  private fun buildDestinationNodeTableSQL(
    sqlInfo: NodeQuery,
    connector: Connector,
    nodeQueryManager: RuntimeNodeQueryManager,
    tableCreationConfig: TableCreationConfig,
    graph: CompiledGraph
  ): SQLWithDrop {
    val (node, query, systemTable) = sqlInfo
    checkNotNull(query) { "Destination node query can't be null" }
    val db = connector.db

    // This cast relies on buildNodeTableSQL calling this function only for
    // DeclaredDatabaseDestinationNode; any other node type would throw here.
    node as DeclaredDatabaseDestinationNode
    val dataSource = node.dataSource
    val unit =
      DBUnitPath(dataSource.tableName, dataSource.schemaName, dataSource.catalogName, dataSource.type)

    // The system table's definition is copied to the destination's path. destinationSQL copies
    // every row of the system table into that copy, creating it with logical names and without
    // create-or-replace.
    val actualDestinationTable = systemTable.duplicate(unit)
    val destinationSQL = NodeQuery(
      node = node,
      query = systemTable.selectAll(),
      table = actualDestinationTable,
      tableCreationSQL = actualDestinationTable.complexCreateStatement(
        db,
        tableCreationConfig.copy(createOrReplace = false, useLogicalNames = true)
      ),
      tableDropSQL = actualDestinationTable.dropStatement(db)
    )

    // For a VIEW destination the node query becomes a view with logical column definitions, and
    // its drops are reported as destination drops.
    val sqlWithDrop = when (dataSource.type) {
      TableType.VIEW -> {
        prepareQueryForView(
          actualDestinationTable,
          db,
          query,
          node.description,
          true
        )
      }

      // For a TABLE destination there are four cases. If it exists and the option is CREATE, it is
      // recreated. If it is missing, it is created directly from the node query. If it exists and
      // the option is APPEND or INCREMENTAL_UPDATE, rows are merged or inserted. Any other option
      // on an existing table is an error.
      TableType.TABLE -> {
        if (
          actualDestinationTable.exists(db) &&
          node.materializationOption == MaterializationOption.CREATE
        ) {
          logger.info { "DROP AND CREATE '${actualDestinationTable.tableName}'" }
          // The system table is filled first because the destination's SELECT reads from it. Its
          // drop goes to dropSQL. The destination is then dropped, created and filled, and its
          // drop goes to destinationDropSQL.
          buildTableInsert(
            sqlInfo,
            connector,
            false
          ) + buildTableInsert(
            destinationSQL,
            connector,
            true
          )
        } else if (!actualDestinationTable.exists(db)) {
          logger.info {
            "Table '${actualDestinationTable.tableName}' doesn't exist, so just CREATE instead of ${node.materializationOption.humanName.uppercase()}"
          }
          // The node query is inserted straight into the new destination, so no system table is
          // built, and dropSQL comes back empty.
          buildTableInsert(
            destinationSQL.copy(query = query),
            connector,
            true
          )
        } else if (
          node.materializationOption == MaterializationOption.APPEND ||
          node.materializationOption == MaterializationOption.INCREMENTAL_UPDATE
        ) {
          // compileDestinationUniqueKeys supplies the source key, the target key and the source
          // table used by MERGE.
          val (sourceKey, targetKey, sourceTable) = nodeQueryManager.compileDestinationUniqueKeys(
            destinationNode = node,
            graph = graph,
            identifierManager = db.identifierManager
          )
          //MERGE needs dialect support, a source key and a column as target key
          if (db.dialect.supportsMerge && sourceKey != null && targetKey is Column) {
            logger.info { "Doing MERGE into '${actualDestinationTable.tableName}'" }
            //create unique key on the target column
            val uniqueKeySQL = db.dialect.functionProvider.createUniqueKey(
              db,
              actualDestinationTable,
              targetKey
            )
            // The unique key is created before the merge statement in the returned list. The merge
            // path leaves both drop lists empty, so the existing destination is kept.
            val uniqueKeyStatements = listOf(
              SQLRuntimeItem(
                uniqueKeySQL.creation,
                "Creating unique key (${targetKey.toString(db)}) in ${actualDestinationTable.pathWithCaseUnchanged(db)}",
                true
              )
            )
            //create merge SQL
            val mergeStatement = SQLRuntimeItem(
              db.dialect.functionProvider.merge(
                db = db,
                sourceTable = sourceTable,
                target = actualDestinationTable,
                targetFields = node.targetFields.map { it.name },
                query = query,
                sourceKey = sourceKey,
                targetKey = targetKey,
                where = null
              ),
              "Merging ${node.description} into ${actualDestinationTable.pathWithCaseUnchanged(db)}"
            )

            SQLWithDrop(
              sql = uniqueKeyStatements + mergeStatement,
              dropSQL = emptyList(),
              destinationDropSQL = emptyList()
            )
          } else {
            // This is used when the dialect lacks MERGE, when there is no source key, or when the
            // target key is not a Column. The keys are still passed to the insert and may be null.
            logger.info { "Doing INSERT into '${actualDestinationTable.tableName}'" }
            val insertStatement = InsertSelectStatement(
              actualDestinationTable,
              actualDestinationTable.columns.filterNonAutoIncColumns(db),
              query,
              sourceKey,
              targetKey,
              isDestinationInsert = true
            ).prepareSQL(db)
            SQLWithDrop(
              sql = listOf(
                SQLRuntimeItem(
                  insertStatement,
                  "Inserting ${node.description} into ${actualDestinationTable.pathWithCaseUnchanged(db)}"
                )
              ),
              dropSQL = emptyList(),
              destinationDropSQL = emptyList()
            )
          }

        } else {
          error("unsupported materializationOption: ${node.materializationOption}")
        }
      }
    }

    return sqlWithDrop
  }

  /**
   * Builds the statements in this order: drop, create, then fill. The drops run first, and the
   * same drop SQL is also returned for later cleanup, under destinationDropSQL when isDestination
   * is set and under dropSQL otherwise.
   */
  private fun buildTableInsert(
    sqlInfo: NodeQuery,
    connector: Connector,
    isDestination: Boolean
  ): SQLWithDrop {
    val (node, query, table, tableCreateSQL, tableDropSQL) = sqlInfo
    val db = connector.db

    val tableDrop = tableDropSQL.map { dbExecuteStatement ->
      SQLRuntimeItem(
        dbExecuteStatement,
        "Dropping ${table.pathWithCaseUnchanged(db)}"
      )
    }
    val createTable = tableCreateSQL.map { dbExecuteStatement ->
      SQLRuntimeItem(
        dbExecuteStatement,
        "Creating ${table.pathWithCaseUnchanged(db)}"
      )
    }
    // Without a query the table is dropped and created but receives no rows.
    val dataFill = if (query != null) listOf(
      SQLRuntimeItem(
        InsertSelectStatement(
          table,
          table.columns.filterNonAutoIncColumns(db),
          query,
          isDestinationInsert = isDestination
        ).prepareSQL(db),
        "Inserting ${node.description} into ${table.pathWithCaseUnchanged(db)}"
      )
    ) else emptyList()
    val (dropSQL, destinationDrop) = if (isDestination)
      Pair(emptyList<String>(), tableDropSQL) else
      Pair(tableDropSQL, emptyList<String>())
    return SQLWithDrop(
      sql = tableDrop + createTable + dataFill,
      dropSQL = dropSQL,
      destinationDropSQL = destinationDrop
    )
  }

  /**
   * Drops view if exists and creates a view
   */
  private fun prepareQueryForView(
    view: Table,
    db: Database,
    query: Query,
    nodeDescription: String,
    isDestination: Boolean
  ): SQLWithDrop {
    // The drops run before CREATE VIEW so that an existing view with the same path is replaced.
    val dropStmts = view.dropStatement(db).map {
      SQLRuntimeItem(
        it,
        "Drop existing view ${view.pathWithCaseUnchanged(db)}"
      )
    }
    // Destination views declare logical column definitions and system views declare physical ones.
    // The body is wrapped by queryWithCasts so that each column is cast to its declared type.
    val createStmt = SQLRuntimeItem(
      "CREATE VIEW " + view.pathWithCaseUnchanged(db) + " (" +
          view.columns.joinToString {
            if (isDestination) it.logicalDescriptionDdl(db) else it.physicalDescriptionDdl(db)
          } + ") AS (" +
          queryWithCasts(query.prepareSQL(db), db, view.columns) + ")",
      "Create view ${view.pathWithCaseUnchanged(db)} for $nodeDescription"
    )
    val (dropSQL, destinationDrop) = if (isDestination)
      Pair(emptyList<String>(), dropStmts.map { it.sql }) else
      Pair(dropStmts.map { it.sql }, emptyList<String>())
    return SQLWithDrop(
      sql = dropStmts + createStmt,
      dropSQL = dropSQL,
      destinationDropSQL = destinationDrop
    )
  }

  /**
   * Wraps a query as a derived table whose columns are renamed by position to COL0..COLn-1, then
   * selects each column cast to its declared type under the same positional alias. This needs the
   * inner query to return as many columns as the list, in the same order. For two columns the
   * result is SELECT cast(...COL0) as "COL0", cast(...COL1) as "COL1" FROM (q) as "SUBQUERY_ALIAS"
   * ("COL0", "COL1").
   */
  private fun queryWithCasts(query: String, db: Database, columns: List<Column>): String {
    val columnsQuery = columns.mapIndexed { i, column ->
      // the cast is written into the builder
      val columnToCastSQL = QueryBuilder(db).apply {
        db.dialect.functionProvider.cast(
          ExpressionWithType(
            RawExpression(db.identifierManager.quote("SUBQUERY_ALIAS") + "." + db.identifierManager.quote(
              "COL$i"
            ), column.columnType), column.columnType
          ), column.columnType,
          this
        )
      }
      // The real column names come from the enclosing view or WITH column list, so the positional
      // aliases here only have to match it by position.
      columnToCastSQL.toString() + " as ${db.identifierManager.quote("COL${i}")}"
    }.joinToString(", ")

    // The alias list after SUBQUERY_ALIAS renames the inner columns by position, so the outer
    // select does not depend on the names the inner query uses.
    val newQuery = "SELECT " +
        columnsQuery +
        " FROM (" + query + ") as " +
        db.identifierManager.quote("SUBQUERY_ALIAS") + " (" + (0..<columns.size).map {
      db.identifierManager.quote(
        "COL$it"
      )
    }.joinToString(", ") + ")"

    return newQuery
  }
}
