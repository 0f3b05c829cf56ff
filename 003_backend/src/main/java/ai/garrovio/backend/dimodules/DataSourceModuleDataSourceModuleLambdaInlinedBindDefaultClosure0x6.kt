package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemVariantManager
import org.kodein.type.TypeReference

class DataSourceModuleDataSourceModuleLambdaInlinedBindDefaultClosure0x6 : TypeReference<DriveItemVariantManager>()
