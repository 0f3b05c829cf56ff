/*
 * Converts a throwable raised while processing a compiled graph node into an error state on that
 * node, picking the user-facing message by exception type. SQL exceptions with error code 22018 or
 * 22004 on a ChangeTypeNode get a message naming the offending value and, via the caller-supplied
 * fetchRowId, its row. Other SQL exceptions fall back to the deepest chained java.sql.SQLException
 * message. Parsing exceptions keep their own message, and anything else is logged and given a
 * generic text.
 */
package ai.garrovio.backend.dataflow.processing.design.errors

import ai.garrovio.backend.dataflow.processing.design.processing.DraftNodeProcessor
import ai.garrovio.backend.db.common.sqlBuilder.exceptions.SQLException
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.nodes.ChangeTypeNode
import ai.garrovio.types.graph.ErrorNodeState
import ai.garrovio.types.graph.ErrorNodeStateKind
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.FlowId

suspend fun handleThrowableNodeProcessing(
    t: Throwable,
    compiledGraph: CompiledGraph,
    node: CompiledNode,
    nodeState: NodeState,
    flowId: FlowId,
    fetchRowId: suspend (CompiledGraph, CompiledNodeReferenceBase, ChangeTypeNode, String) -> Int?,
): ErrorNodeState {
    if (t is SQLException) {
        val message = handleSQLException(t, compiledGraph, node, flowId, fetchRowId)
        return nodeState.setError(node.hashId, message, ErrorNodeStateKind.Error)
    }
    // Matching on the simple class name catches any class whose name contains this text, whatever
    // its package.
    if (t::class.java.simpleName.contains("ParsingException")) {
        val message = t.message ?: "Error while parsing data"
        return nodeState.setError(node.hashId, message, ErrorNodeStateKind.Error)
    }

    DraftNodeProcessor.logger.error(t) { "Error processing node (${flowId.display()}, ${node.nodeReference.display()})" }
    // The technical detail prefers the cause's message over the throwable's own.
    return nodeState.setError(
        prefingerprint = node.hashId,
        userFriendlyError = "Error building node data, see log for more details",
        errorKind = ErrorNodeStateKind.Error,
        error = t.cause?.message ?: t.message
    )
}

private suspend fun handleSQLException(
    t: SQLException,
    compiledGraph: CompiledGraph,
    node: CompiledNode,
    flowId: FlowId,
    fetchRowId: suspend (CompiledGraph, CompiledNodeReferenceBase, ChangeTypeNode, String) -> Int?,
): String {
    var message: String? = null

    if (t.errorCode == 22018 || t.errorCode == 22004) {
        // Only the text before the first semicolon is parsed; a missing cause gives an empty
        // string, which matches neither pattern in errorHandling.
        val errorMessage = t.cause?.message?.substringBefore(";") ?: ""
        message = errorHandling(
            errorMessage,
            compiledGraph,
            node.declaration,
            node.dependsOn,
            fetchRowId
        )
    }

    DraftNodeProcessor.logger.error(t) { "Error processing node (${flowId.display()}, ${node.nodeReference.display()})" }
    DraftNodeProcessor.logger.error { message }
    // With no tailored message, the innermost SQL exception's message is used, or its toString
    // when that message is null.
    message = message ?: unwrapException(t).run {
        this.message ?: toString()
    }
    return message
}

/**
 * Follows the cause chain only while each cause is a java.sql.SQLException, and returns the last
 * one reached.
 */
private fun unwrapException(t: Throwable): Throwable {
    var unwrapped = t
    while (true) {
        when (val cause = unwrapped.cause) {
            null -> break
            !is java.sql.SQLException -> break
            else -> {
                unwrapped = cause
            }
        }
    }
    return unwrapped
}

private suspend fun errorHandling(
    errorMessage: String,
    compiledGraph: CompiledGraph,
    node: Node,
    dependsOn: Iterable<CompiledNodeReferenceBase>,
    fetchRowId: suspend (CompiledGraph, CompiledNodeReferenceBase, ChangeTypeNode, String) -> Int?
): String? {
    if (node !is ChangeTypeNode) return null

    // The first dependency is treated as the input whose rows are searched for the bad value.
    val dependNode = dependsOn.firstOrNull()
        ?: throw IllegalArgumentException("ChangeTypeNode ${node.id} has empty dependsOn set")

    if (errorMessage.contains("Data conversion")) {
        // Takes the text between the first two double quotes, e.g. `conversion error converting
        // "abc"` gives abc.
        val value = errorMessage.substringAfter("\"").substringBefore("\"")

        val rowNumber = fetchRowId(compiledGraph, dependNode, node, value)
        // fetchRowId's row number is shown plus one, so 4 becomes "on row 5,"; null leaves the row
        // part empty.
        val rowError = if (rowNumber != null) {
            "on row ${rowNumber + 1},"
        } else {
            ""
        }

        return "Value \"$value\" $rowError can't be converted to ${node.targetType.humanName}"
    } else if (errorMessage.contains("Numeric value out of range")) {
        val value = errorMessage.substringAfter("\"").substringBefore("\"")

        val rowNumber = fetchRowId(compiledGraph, dependNode, node, value)
        val rowError = if (rowNumber != null) {
            "on row ${rowNumber + 1},"
        } else {
            ""
        }
        return "Value \"$value\" $rowError out of range type ${node.targetType.humanName}"
    } else {
        return null
    }
}
