/*
 * Kodein TypeReference subclass that keeps SuspendDatabaseMetaFetcher as its type argument, for
 * binding and lookup by type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dataflow.processing.design.di

import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher

import org.kodein.type.TypeReference

class SuspendDatabaseMetaFetcherTypeRef : TypeReference<SuspendDatabaseMetaFetcher>()
