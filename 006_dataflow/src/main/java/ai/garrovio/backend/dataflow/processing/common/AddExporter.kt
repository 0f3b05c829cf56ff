/*
 * Exports a table's rows, without its id and meta columns, through a data source exporter into a
 * local file. It returns the file together with typed field declarations. Header names come from
 * the name map, keyed by physical name, when headersAsFirstRow is true, and from the first data
 * row's values when it is false.
 */
package ai.garrovio.backend.dataflow.processing.common

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdMetaColumns
import ai.garrovio.backend.db.common.sqlBuilder.select
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.dataSources.descriptor.DataSourceExporter

fun DataSourceExporter.exportNodeToLocalFile(
    transaction: Transaction, headersAsFirstRow: Boolean, table: Table, nameMap: Map<String, String> = mapOf()
): TypedDataFile {
    val columns = table.filterOutIdMetaColumns(true)
    val tableWithoutRunIndex = table.slice(columns)
    val iterator = tableWithoutRunIndex.select(null).iterator(transaction).iterator()

    // The header row is read from the data only once, and only when it is needed
    val firstRow by lazy { iterator.next() }
    // idx counts only the kept columns, which matches the value positions because the select runs
    // on the sliced table.
    val fields = columns.filter { tableWithoutRunIndex.fields.contains(it) }.mapIndexed { idx, column ->
        val actualHeaderValue = if (headersAsFirstRow) {
            nameMap.getOrDefault(column.physicalName, column.logicalName)
        } else {
            // Evaluating firstRow advances the shared iterator, so that row is left out of the
            // rows passed to generateNodeTableFile. With no rows, next() fails here.
            firstRow[idx].toString()
        }
        FieldDeclaration(actualHeaderValue, column.columnType.type)
    }
    val dataFile = generateNodeTableFile(iterator.asSequence().map { it.values() }.iterator(), fields.map { it.name })
    return TypedDataFile(fields, dataFile)
}
