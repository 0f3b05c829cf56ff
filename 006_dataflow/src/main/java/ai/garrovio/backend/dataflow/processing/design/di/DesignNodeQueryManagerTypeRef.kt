/*
 * Kodein TypeReference subclass that keeps DesignNodeQueryManager as its type argument, for
 * binding or lookup by type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.backend.dataflow.processing.design.query.DesignNodeQueryManager

import org.kodein.type.TypeReference

class DesignNodeQueryManagerTypeRef : TypeReference<DesignNodeQueryManager>()
