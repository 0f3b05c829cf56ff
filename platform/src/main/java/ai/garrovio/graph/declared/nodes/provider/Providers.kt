package ai.garrovio.graph.declared.nodes.provider

import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.types.FileSaveOption

/** A node whose result a job run keeps as an artefact: a table or file of the schema [artefactSchema]. */
interface ArtefactProvider {
    val previewFields: List<FieldInfo>

    val artefactSchema: List<FieldInfo> get() = previewFields.filterNot { it.isPreviewOnly }
}

/**
 * Writes its input to a file of this server, as [file] (a destination node's settings) says; a [temporaryFile] is
 * written for the run only and not kept as one of the run's results.
 */
interface DeclaredLocalFileDestinationNode : CompiledNode, ArtefactProvider {
    val file: DestinationNode
    val destinationFile: String get() = file.destinationFile
    val destinationFolder: String get() = file.destinationFolder
    val headersAsFirstRow: Boolean get() = file.headersAsFirstRow
    val separator: String get() = file.separator
    val escapeSymbol: String get() = file.escapeSymbol
    val saveOption: FileSaveOption get() = file.saveOption
    val addToCatalog: Boolean get() = file.addToCatalog
    val onlyPrimitiveColumns: Boolean get() = file.onlyPrimitiveColumns
    val temporaryFile: Boolean get() = file.temporaryFile
}
