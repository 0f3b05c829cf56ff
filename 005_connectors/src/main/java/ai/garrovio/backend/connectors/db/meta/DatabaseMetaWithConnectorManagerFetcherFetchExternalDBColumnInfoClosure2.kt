/*
 * Works out a primitive type for every column of a database unit. It first guesses each type from
 * the column's declared data type, and returns at once if every guess succeeds. Otherwise it
 * builds a Table from the unit's path and registers the unit's columns on it. It then passes only
 * the unresolved columns to the fetcher, which samples rows to guess their types. The result keeps
 * every column, preferring the sampled type, then the declared guess, then PrimitiveType.default.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.registerColumns
import ai.garrovio.core.api.database.ColumnTypesMeta
import ai.garrovio.core.api.database.DatabaseUnit
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.FieldTypeUtils
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.SampleSettings

internal class DatabaseMetaWithConnectorManagerFetcherFetchExternalDBColumnInfoClosure2(
    private val meta: DatabaseUnit,
    private val connector: Connector,
    private val connectorMetaRequest: ConnectorMetaRequest,
    private val fetcher: DatabaseMetaWithConnectorManagerFetcher,
    private val sampleSettings: SampleSettings
) : suspend () -> ColumnTypesMeta {

    override suspend fun invoke(): ColumnTypesMeta {
        DatabaseMetaWithConnectorManagerFetcher.logger.info { "Fetch columns meta for ${meta.qualified()}" }

        val guesses: Map<String, FieldType?> = meta.columns.associate { field ->
            field.name to FieldTypeUtils.guessPrimitiveType(field.dataType)
        }
        // The throw only narrows the values to non-null, since this check has already ruled out
        // nulls.
        if (guesses.values.none { it == null }) {
            return ColumnTypesMeta(
                guesses
                    .mapValues { it.value ?: throw IllegalArgumentException("Type value for ${it.key} is null") }
            )
        }
        val databaseUnit = Table(
            DBUnitPath(
                meta.name,
                meta.schema,
                meta.catalog,
                meta.type,
            )
        )
        // This must run before the lookup below, which searches databaseUnit.columns by
        // logicalName; unresolved names with no matching column are dropped by mapNotNull and
        // never sampled.
        meta.registerColumns(
            databaseUnit,
            connector.db.identifierManager
        )

        // Only columns whose type can't be derived from the declared data type are sampled
        val columns = guesses.filter { it.value == null }
            .keys.mapNotNull { name -> databaseUnit.columns.find { it.logicalName == name } }
        // A non-null unitType must exactly match a TableType constant name, or valueOf throws;
        // null falls back to TABLE.
        val tableType = connectorMetaRequest.unitType?.let { TableType.valueOf(it) }
            ?: TableType.TABLE
        val guessers = fetcher.guessTypes(
            meta,
            columns,
            databaseUnit,
            tableType,
            connector,
            sampleSettings
        )
        return ColumnTypesMeta(
            guesses.mapValues { (name, possibleType) ->
                val state = guessers[name]
                val current = state?.currentProbe()
                // For example, a column declared as an integer is guessed directly, has no entry
                // in guessers, and keeps its guess; an unresolved column takes its probe's type,
                // or PrimitiveType.default when nothing was probed.
                current?.type ?: possibleType ?: PrimitiveType.default
            }
        )
    }


}
