/*
 * Gives Kodein a TypeReference to DriveItemVariantManager; the concrete subclass keeps that type
 * argument available at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemVariantManager
import org.kodein.type.TypeReference

class DataSourceModuleDataSourceModuleLambdaInlinedBindDefaultClosure0x6 : TypeReference<DriveItemVariantManager>()
