/*
 * Groups a job run table reference, its logical schema and its creation settings into one value
 * that kotlinx.serialization can encode.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import kotlinx.serialization.Serializable

/**
 * Each property type must also be serializable for this class to compile.
 */
@Serializable
data class JobRunTableCreateEvent(
    val tableReference: JobRunTableReference,
    val schema: LogicalTableSchema,
    val tableCreationConfig: TableCreationConfig
)
