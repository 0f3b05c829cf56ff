package ai.garrovio.graph.nodes.base

import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.types.SQLType

/** A node whose result is the SQL [complexSQL] run on its inputs; [resultFields] are the columns the SQL gives. */
abstract class SQLNode : MultiInputNode() {
    abstract val complexSQL: SQLType
    abstract val resultFields: List<FieldDeclaration>

    /** The node with [resultFields] set. */
    protected abstract fun withResultFields(resultFields: List<FieldDeclaration>): SQLNode

    /** Sets the node's columns to those the database found its SQL gives, [schema]. */
    fun processSQL(schema: Array<FieldDeclaration>): (GraphTransaction) -> Unit = { transaction ->
        transaction.updateNode(withResultFields(schema.toList()))
    }
}
