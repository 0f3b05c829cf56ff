package ai.garrovio.expressions.database

import ai.garrovio.core.api.database.DatabaseMetaFetcher
import ai.garrovio.graph.databaseFieldType
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.settings.SampleSettings

/** Reads the columns of database tables through [databaseMetaFetcher], typed as the expression language types them. */
class DatabaseMetaCompiler(private val databaseMetaFetcher: DatabaseMetaFetcher) {

    /**
     * The columns of the table [request] names in the database of [connection]: their declared types, else the
     * types a sample of their values ([sampleSettings]) shows. None when the connection holds no database or the
     * table is not found.
     */
    fun databaseMetaColumns(
        request: ConnectorMetaRequest,
        sampleSettings: SampleSettings,
        connection: Connection,
    ): List<CompiledField> {
        if (!connection.isDatabase) return emptyList()
        val unit = databaseMetaFetcher.databaseMetaByConnector(request).firstNotNullOfOrNull { it.meta } ?: return emptyList()
        val guessed = databaseMetaFetcher.columnMetaByConnectors(request, sampleSettings)?.columns.orEmpty()
        return unit.columns.map { CompiledField(it.name, databaseFieldType(it.dataType, guessed[it.name])) }
    }
}
