/*
 * Kodein TypeReference subclass that keeps NodesRecalculationProcessor as its superclass type
 * argument, for binding and lookup by type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.processing.NodesRecalculationProcessor

import org.kodein.type.TypeReference

class NodesRecalculationProcessorTypeRef : TypeReference<NodesRecalculationProcessor>()
