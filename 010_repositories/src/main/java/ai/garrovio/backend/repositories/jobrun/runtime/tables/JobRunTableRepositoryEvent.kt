/*
 * Bundles a job-run table reference, its logical schema and the matching user table id into one
 * event record.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.user.tables.UserTableId
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization requires each property type to be serializable.
 */
@Serializable
data class JobRunTableRepositoryEvent(
    val tableReference: JobRunTableReference,
    val schema: LogicalTableSchema,
    val userTableId: UserTableId,
)
