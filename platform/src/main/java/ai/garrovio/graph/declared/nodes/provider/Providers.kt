package ai.garrovio.graph.declared.nodes.provider

import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.graph.declared.nodes.DeclaredFileDestinationNode
import ai.garrovio.graph.declared.nodes.base.CompiledNodeInfo
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.base.FollowUpNode

/** A node whose result a job run keeps as an artefact: a table or file of the schema [artefactSchema]. */
interface ArtefactProvider {
    val previewFields: List<FieldInfo>

    val artefactSchema: List<FieldInfo> get() = previewFields.filterNot { it.isPreviewOnly }
}

/**
 * Writes its input to a file of this server; a [temporaryFile] is written for the run only and not kept as one
 * of the run's results.
 */
open class DeclaredLocalFileDestinationNode(
    declaration: FollowUpNode,
    info: CompiledNodeInfo,
    file: DestinationNode = declaration as DestinationNode,
) : DeclaredFileDestinationNode(declaration, info, file), ArtefactProvider {
    val temporaryFile: Boolean get() = file.temporaryFile
}
