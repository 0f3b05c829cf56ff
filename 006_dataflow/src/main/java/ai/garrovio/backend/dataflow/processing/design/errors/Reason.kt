/*
 * Sealed contract for reason types, each giving readable text; implementers must be in this module
 * and package.
 */
package ai.garrovio.backend.dataflow.processing.design.errors

sealed interface Reason {
    val reason: String
}
