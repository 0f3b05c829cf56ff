/*
 * Kodein TypeReference subclass that keeps DesignTableLoader as its type argument, for binding and
 * lookup by type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.table.DesignTableLoader

import org.kodein.type.TypeReference

class DesignTableLoaderTypeRef : TypeReference<DesignTableLoader>()
