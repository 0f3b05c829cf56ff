package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.schema.LogicalTableSchema

class JobRunTablesRepositoryClient : IdRepositoryClient(), JobRunTablesRepository {
    override suspend fun createJobRunTable(
        tableReference: JobRunTableReference,
        schema: LogicalTableSchema,
        tableCreationConfig: TableCreationConfig,
    ): JobRunTableInfo =
        callPostOrThrow<JobRunTableInfo>(
            "createJobRunTable",
            JobRunTableCreateEvent(tableReference, schema, tableCreationConfig),
        )
}
