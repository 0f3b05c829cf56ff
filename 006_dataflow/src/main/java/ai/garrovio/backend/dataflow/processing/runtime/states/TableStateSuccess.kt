/*
 * A TableState that holds only the declared node reference, as a single-field inline value class.
 */
package ai.garrovio.backend.dataflow.processing.runtime.states

import ai.garrovio.types.identifiers.DeclaredNodeReference

@JvmInline
value class TableStateSuccess(
    override val declaredNodeReference: DeclaredNodeReference,
) : TableState
