/*
 * Sealed root for table states, each tied to a declared node.
 */
package ai.garrovio.backend.dataflow.processing.runtime.states

import ai.garrovio.types.identifiers.DeclaredNodeReference

sealed interface TableState {

    val declaredNodeReference: DeclaredNodeReference
}
