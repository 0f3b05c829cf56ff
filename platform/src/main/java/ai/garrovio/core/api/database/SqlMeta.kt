package ai.garrovio.core.api.database

import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import kotlinx.serialization.Serializable

/** The fields a SQL query gives, or why they could not be read. */
@Serializable
class SqlMeta(
    val sql: String,
    val fields: Array<FieldDeclaration> = emptyArray(),
    val error: String? = null,
) {
    operator fun component1(): String = sql

    operator fun component2(): Array<FieldDeclaration> = fields

    operator fun component3(): String? = error
}
