/*
 * Compares elements that are assumed to be Pair values whose first item is a CompiledNewField, and
 * orders them by putAt.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.graph.declared.CompiledNewField

// orders (field, value) pairs by the field's putAt
class DBDesignQueriesAddExpressionQueryInlinedSortedByClosure<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val field = (a as Pair<*, *>).first as CompiledNewField
    val field1 = (b as Pair<*, *>).first as CompiledNewField
    // compareValues puts a null putAt before any non-null one.
    return compareValues(field.putAt, field1.putAt)
  }
}
