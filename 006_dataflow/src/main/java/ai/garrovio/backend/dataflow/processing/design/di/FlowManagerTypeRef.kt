/*
 * Kodein TypeReference subclass that keeps FlowManager as its type argument, for binding and
 * lookup by type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager

import org.kodein.type.TypeReference

class FlowManagerTypeRef : TypeReference<FlowManager>()
