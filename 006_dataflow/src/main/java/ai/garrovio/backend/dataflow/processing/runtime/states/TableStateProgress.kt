/*
 * Pairs a declared node reference with a free-form progress string as one TableState variant.
 */
package ai.garrovio.backend.dataflow.processing.runtime.states

import ai.garrovio.types.identifiers.DeclaredNodeReference

data class TableStateProgress(
    override val declaredNodeReference: DeclaredNodeReference,
    val progress: String,
) : TableState
