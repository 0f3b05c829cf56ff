/*
 * Keeps what the compiler found for a node in one CompiledNodeInfo, fixed at construction.
 * DeclaredNode forwards the CompiledNode members to it and takes only the id from the declaration
 * each subclass supplies.
 */
package ai.garrovio.graph.declared.nodes.base

import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.graph.declared.DeclaredSortBy
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.HashId

/** What every compiled node has, as the compiler found it. */
data class CompiledNodeInfo(
    val hashId: HashId,
    val dependsOn: List<CompiledNodeReferenceBase>,
    val providedFields: List<CompiledField>,
    val previewFields: List<FieldInfo>,
    val hasErrors: Boolean,
    val sorts: List<DeclaredSortBy> = emptyList(),
)

/** The base of the compiled nodes. */
abstract class DeclaredNode(private val info: CompiledNodeInfo) : CompiledNode {
    override val id get() = declaration.id
    override val hashId: HashId get() = info.hashId
    override val dependsOn: List<CompiledNodeReferenceBase> get() = info.dependsOn
    override val providedFields: List<CompiledField> get() = info.providedFields
    override val previewFields: List<FieldInfo> get() = info.previewFields
    override val hasErrors: Boolean get() = info.hasErrors

    /**
     * An empty list when the compiler gave the node no sorts, which is the info's default.
     */
    override fun getSorts(): List<DeclaredSortBy> = info.sorts

    /**
     * Gives the log name and at most the first 12 characters of the hash; a shorter hash is shown
     * whole.
     */
    override fun toString(): String = "${declaration.logName()}#${hashId.hash.take(12)}"
}
