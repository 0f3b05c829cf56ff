/*
 * Holds a logical table's preview field list as a serializable value that can be created only
 * through the companion factory.
 */
package ai.garrovio.backend.repositories.schema

import ai.garrovio.core.graph.introspection.field.FieldInfo
import kotlinx.serialization.Serializable

@Serializable
data class LogicalTableSchema private constructor(val previewFields: List<FieldInfo>) {

    companion object {
        /**
         * The constructor is private, so all construction goes through this method.
         */
        fun fromPreviewFields(previewFields: List<FieldInfo>): LogicalTableSchema =
            LogicalTableSchema(previewFields = previewFields)
    }
}
