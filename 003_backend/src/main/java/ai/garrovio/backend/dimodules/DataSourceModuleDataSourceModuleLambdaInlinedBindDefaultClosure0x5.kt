/*
 * Gives Kodein a TypeReference to DriveItemManager, with the type held in this subclass's generic
 * supertype for runtime reading.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import org.kodein.type.TypeReference

class DataSourceModuleDataSourceModuleLambdaInlinedBindDefaultClosure0x5 : TypeReference<DriveItemManager>()
