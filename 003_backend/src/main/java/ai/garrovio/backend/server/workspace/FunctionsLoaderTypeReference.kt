@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.utils.FunctionsLoader

import org.kodein.type.TypeReference

/** Helper type reference for the functions loader */
class FunctionsLoaderTypeReference : TypeReference<FunctionsLoader>()
