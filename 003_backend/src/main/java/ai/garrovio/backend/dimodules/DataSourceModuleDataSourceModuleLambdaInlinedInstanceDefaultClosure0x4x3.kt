/*
 * Gives Kodein a TypeReference to DriveItemsRepository; declaring a subclass is what preserves the
 * type argument at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.dataset.DriveItemsRepository
import org.kodein.type.TypeReference

class DataSourceModuleDataSourceModuleLambdaInlinedInstanceDefaultClosure0x4x3 : TypeReference<DriveItemsRepository>()
