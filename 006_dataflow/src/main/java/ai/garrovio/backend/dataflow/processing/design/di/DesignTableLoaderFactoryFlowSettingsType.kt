/*
 * Captures FlowSettingsManager as a Kodein TypeReference subclass so its generic type can be read
 * at runtime; the suppressions silence visibility checks on that supertype.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.types.graph.settings.flow.FlowSettingsManager

import org.kodein.type.TypeReference

class DesignTableLoaderFactoryFlowSettingsType : TypeReference<FlowSettingsManager>()
