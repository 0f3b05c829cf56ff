package ai.garrovio.core.api.database

import ai.garrovio.types.graph.expression.FieldType
import kotlinx.serialization.Serializable

/** The type of each column of a database unit, by column name: declared by the database, or guessed from its values. */
@Serializable
data class ColumnTypesMeta(val columns: Map<String, FieldType>) {
    companion object {
        /** Stands for unknown column types. */
        val EMPTY = ColumnTypesMeta(emptyMap())
    }
}
