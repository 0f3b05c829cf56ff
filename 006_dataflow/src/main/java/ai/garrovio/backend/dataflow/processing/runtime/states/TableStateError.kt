/*
 * Table state pairing a declared node reference with an error message string.
 */
package ai.garrovio.backend.dataflow.processing.runtime.states

import ai.garrovio.types.identifiers.DeclaredNodeReference

data class TableStateError(override val declaredNodeReference: DeclaredNodeReference,
                           val error: String) : TableState
