/*
 * Declares a Kodein TypeReference subclass, which captures AppGarbageCollector as a full generic
 * type token.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.repositories.gc.AppGarbageCollector

import org.kodein.type.TypeReference

class AppGarbageCollectorTypeReference : TypeReference<AppGarbageCollector>()
