/*
 * Maps a field description to its id string, for use wherever a FieldInfo-to-String function is
 * expected.
 */
package ai.garrovio.backend.dataflow.processing.design.table

import ai.garrovio.core.graph.introspection.field.FieldInfo

internal object DesignTableLoaderFetchTableDataClosure2 : Function1<FieldInfo, String> {
    override fun invoke(field: FieldInfo): String = field.id
}
