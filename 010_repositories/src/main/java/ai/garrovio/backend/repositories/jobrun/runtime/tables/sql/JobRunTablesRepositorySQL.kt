/*
 * Stores job-run table records as serialized JobRunTableInfo JSON, plus jobRunId, nodeId and
 * userTableId columns that exist for filtering, and ties each public operation to the owning job
 * run through JobRunsRepositorySQL. The two creation paths need write permission on that job run;
 * the read paths pass principals to its get and return its failure unchanged. One creation path
 * links to an existing user table and copies its physical schema, path and connector. The other
 * draws a new user table id and builds a path from a creation config. Lookups select only the JSON
 * column and decode it.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables.sql

import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.withWritingPermission
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositorySQL
import ai.garrovio.backend.repositories.jobrun.runtime.tables.asDbUnitPath
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.schema.nonPreviewPhysicalTableSchema
import ai.garrovio.backend.repositories.sql.RepositorySQL
import ai.garrovio.backend.repositories.sql.nextId
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.backend.repositories.user.tables.UserTableInfo
import ai.garrovio.backend.repositories.user.tables.UserTableKind
import ai.garrovio.backend.repositories.user.tables.UserTablesTable
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.JobRunTableId
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class JobRunTablesRepositorySQL(
  db: Database,
  serializer: Json,
  private val jobRunsRepository: JobRunsRepositorySQL,
) : RepositorySQL<FetchId, JobRunTableInfo, JobRunTablesTable>(
    db = db,
    table = JobRunTablesTable,
    serializer = serializer,
    kSerializer = JobRunTableInfo.serializer(),
  ) {
  /**
   * Links a job-run table to an already existing user table. If that user table is missing,
   * requireNotNull throws. Result.map does not catch exceptions, so that error reaches the caller
   * as an exception, not as a failure Result.
   */
  suspend fun create(
    tableReference: JobRunTableReference,
    schema: LogicalTableSchema,
    userTableId: UserTableId,
    principals: Set<String>,
  ): Result<FetchId> {
    // The job run is loaded without principals; the permission check happens on the next line
    // through withWritingPermission.
    val readResult = jobRunsRepository.get(tableReference.jobRunId)
    val writePermissionResult = readResult.withWritingPermission(principals)
    val result = writePermissionResult.map { _ ->
      create { id ->
        val userTable: UserTableInfo =
          requireNotNull(getOrNullByInt(UserTablesTable, UserTableInfo.serializer(), userTableId.id))
        // The logical schema comes from the caller, but the physical schema, dbUnitPath and
        // connectorId are taken from the user table, so the two schemas are not tied together
        // here.
        JobRunTableInfo(
          jobRunTableId = JobRunTableId(id),
          jobRunId = tableReference.jobRunId,
          nodeId = tableReference.nodeId,
          schema = schema,
          physicalTableSchema = userTable.schema,
          userTableId = userTableId,
          dbUnitPath = userTable.dbUnitPath,
          connectorId = userTable.connectorId,
          isDeleted = false,
        )
      }.fetchId
    }
    return result
  }

  /**
   * Creates a job-run table under a newly allocated user table identity rather than an existing
   * one.
   */
  suspend fun createJobRunTable(
    tableReference: JobRunTableReference,
    schema: LogicalTableSchema,
    tableCreationConfig: TableCreationConfig,
    principals: Set<String>,
  ): Result<JobRunTableInfo> {
    val readResult = jobRunsRepository.get(tableReference.jobRunId)
    val writePermissionResult = readResult.withWritingPermission(principals)
    val result = writePermissionResult.map { _ ->
      transaction(db) {
        @Suppress("ktlint:standard:max-line-length")
        create { id ->
          val userTableId = UserTableId(nextId(UserTablesTable.sequenceName))

          // The owner part of the path is tableReference.toString(), so the path depends on that
          // string form.
          val dbUnitPath: DBUnitPath = asDbUnitPath(
            tableCreationConfig = tableCreationConfig,
            userTableKind = UserTableKind.JobRunTable,
            id = userTableId.id,
            owner = tableReference.toString(),
          )
          JobRunTableInfo(
            jobRunTableId = JobRunTableId(id),
            jobRunId = tableReference.jobRunId,
            nodeId = tableReference.nodeId,
            schema = schema,
            physicalTableSchema = schema.nonPreviewPhysicalTableSchema,
            userTableId = userTableId,
            dbUnitPath = dbUnitPath,
            connectorId = tableCreationConfig.connectorId,
            isDeleted = false,
          )
        }
      }
    }
    return result
  }

  /**
   * Several rows may share a userTableId; sorting by id descending makes first() pick the highest
   * id. With no match, first() throws NoSuchElementException, and getFetchId does not turn that
   * into a failure Result.
   */
  private fun getJobRunTableByUserTableId(userTableId: UserTableId): JobRunTableInfo = transaction(db) {
    table
      .select(table.json)
      .where { JobRunTablesTable.userTableId eq userTableId.id }
      .orderBy(table.id, SortOrder.DESC)
      .mapNotNull { it[table.json] }
      .safeDecode(serializer, kSerializer)
      .first()
  }

  /**
   * The table row is looked up before the permission check, because the job run to check comes
   * from that row.
   */
  fun getFetchId(userTableId: UserTableId, principals: Set<String>): Result<FetchId> {
    val jobRunTable: JobRunTableInfo = getJobRunTableByUserTableId(userTableId)
    val readResult = jobRunsRepository.get(jobRunTable.jobRunId, principals)
    val result = when {
      readResult.isSuccess -> {
        Result.success(jobRunTable.fetchId)
      }
      else -> Result.failure(readResult.exceptionOrNull()!!)
    }
    return result
  }

  /**
   * There is no ordering, so if several rows match one jobRunId/nodeId pair, which one is returned
   * depends on the database.
   */
  private fun findJobRunTable(tableReference: JobRunTableReference): JobRunTableInfo? = transaction(db) {
    table
      .select(table.json)
      .where {
        (JobRunTablesTable.jobRunId eq tableReference.jobRunId.id).and(JobRunTablesTable.nodeId eq tableReference.nodeId.id)
      }
      .mapNotNull { it[table.json] }
      .safeDecode(serializer, kSerializer)
      .firstOrNull()
  }

  /**
   * A success holding null means the caller may read the job run but no table exists for that
   * node.
   */
  fun getJobRunTable(tableReference: JobRunTableReference, principals: Set<String>): Result<JobRunTableInfo?> {
    val readResult = jobRunsRepository.get(tableReference.jobRunId, principals)
    val result = when {
      readResult.isSuccess -> {
        Result.success(findJobRunTable(tableReference))
      }
      else -> Result.failure(readResult.exceptionOrNull()!!)
    }
    return result
  }

  /**
   * Returns user table ids for the given nodes, with no ordering. An empty nodeIdList makes inList
   * match nothing, so the result is an empty list.
   */
  fun getUserTableIds(
    jobRunId: JobRunId,
    nodeIdList: List<String>,
    principals: Set<String>,
  ): Result<List<UserTableId>> {
    val readResult = jobRunsRepository.get(jobRunId, principals)
    val result = when {
      readResult.isSuccess -> {
        val userTables = transaction(db) {
          table
            .select(table.json)
            .where {
              (JobRunTablesTable.jobRunId eq jobRunId.id)
                .and(JobRunTablesTable.nodeId inList nodeIdList)
            }
            .mapNotNull { it[table.json] }
            .safeDecode(serializer, kSerializer)
            .map { it.userTableId }
        }
        Result.success(userTables)
      }
      else -> {
        Result.failure(readResult.exceptionOrNull()!!)
      }
    }
    return result
  }

  /**
   * super.fill writes the base columns; the three columns added here are the ones the queries
   * above filter on.
   */
  override fun fill(stmt: UpdateBuilder<*>, item: JobRunTableInfo) {
    super.fill(stmt, item)
    stmt[JobRunTablesTable.jobRunId] = item.jobRunId.id
    stmt[JobRunTablesTable.nodeId] = item.nodeId.id
    stmt[JobRunTablesTable.userTableId] = item.userTableId.id
  }

  /**
   * Converts a FetchId to the Int key the base class works with.
   */
  override fun FetchId.toInteger(): Int = id.toInt()
}
