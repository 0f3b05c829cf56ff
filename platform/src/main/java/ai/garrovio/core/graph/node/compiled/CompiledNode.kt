package ai.garrovio.core.graph.node.compiled

import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.declared.DeclaredSortBy
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.HashId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** A reference from a compiled node to a node it reads: the node, and the hash of its settings when compiled. */
@Serializable
data class CompiledNodeReferenceBase(
    val referenceId: NodeId,
    val referencedHashId: HashId,
)

/**
 * A node of a compiled flow graph: its settings ([declaration]) checked, typed and resolved against its
 * inputs ([dependsOn]). [hashId] changes whenever the node's result would; [providedFields] are the
 * columns of its result, [previewFields] those its preview shows (removed ones included, as preview only).
 */
interface CompiledNode {
    val id: NodeId
    val declaration: Node
    val hashId: HashId
    val dependsOn: List<CompiledNodeReferenceBase>
    val providedFields: List<CompiledField>
    val previewFields: List<FieldInfo>

    /** Whether compiling the node found errors (see the compiled graph's highlighters). */
    val hasErrors: Boolean

    val nodeReference: DeclaredNodeReference get() = DeclaredNodeReference(id, hashId)

    /** The fields of the node's table: its preview fields without the preview-only ones. */
    val fieldsMetaInfo: List<FieldInfo> get() = previewFields.filterNot { it.isPreviewOnly }

    /** The orders the node's rows are in. */
    fun getSorts(): List<DeclaredSortBy>

    /** The names of the node's columns: a new column must take another one. */
    fun takenNameSet(): Set<String> = providedFields.mapTo(LinkedHashSet()) { it.name }

    /**
     * How many rows of its input a design run reads to give about [sampleSize] rows, when the node needs
     * another number than [sampleSize]; null otherwise.
     */
    fun getSampleSourceTableLimit(sampleSize: Int): Int? = null
}
