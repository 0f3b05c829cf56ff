/*
 * Pairs a data file with the field declarations describing its columns.
 */
package ai.garrovio.backend.dataflow.processing.common

import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.dataSources.descriptor.DataFile

data class TypedDataFile(
    val columnFields: List<FieldDeclaration>,
    val dataFile: DataFile
)
