/*
 * Subclasses Kodein's TypeReference so the FileLinksRepositoryFS type argument survives erasure
 * and Kodein can read the full type at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryFS

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryProvidersLambdaInlinedInstanceDefaultClosure6x2 : TypeReference<FileLinksRepositoryFS>()
