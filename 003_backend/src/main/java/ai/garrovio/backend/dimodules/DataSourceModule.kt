/*
 * Registers the file data-source services in a Kodein module named "dataSources", each as a
 * singleton created lazily on first request and then reused. The CSV and XLS descriptors, the
 * content registry and the drive-item managers all resolve their dependencies from the container
 * that imports this module.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemVariantManager
import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParser
import ai.garrovio.backend.dataflow.share.ShareManager
import ai.garrovio.backend.repositories.dataset.DriveItemsRepository
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.dataSources.csv.descriptor.CsvFileDataImageTypeDescriptor
import ai.garrovio.dataSources.descriptor.FileDataImageTypeDescriptor
import ai.garrovio.dataSources.file.LocalFileOptions
import ai.garrovio.dataSources.xls.descriptor.XlsFileDataImageTypeDescriptor
import ai.garrovio.types.graph.settings.dataset.DatasetSettingsManager
import kotlinx.io.files.Path
import org.kodein.di.DI
import org.kodein.di.allInstances
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

val dataSourceModule = DI.Module(name = "dataSources") {

    bind<CsvFileDataImageTypeDescriptor>() with singleton {
        // The tag must match exactly; an untagged Path binding will not satisfy this lookup, and
        // resolution fails at first use.
        CsvFileDataImageTypeDescriptor(instance<Path>(tag = "outputPath"))
    }

    bind<XlsFileDataImageTypeDescriptor>() with singleton {
        XlsFileDataImageTypeDescriptor(instance<Path>(tag = "outputPath"))
    }

    bind<FileContentRegistry>() with singleton {
        // allInstances gathers every binding assignable to this generic descriptor type when the
        // registry is first built.
        FileContentRegistry(allInstances<FileDataImageTypeDescriptor<FileFormat, in LocalFileOptions>>())
    }

    bind<DatasetSettingsManager>() with singleton {
        DatasetSettingsManager()
    }

    bind<DriveItemManager>() with singleton {
        // Arguments are positional, and this DatasetSettingsManager is the same singleton bound
        // above.
        DriveItemManager(
            instance<FileLinksRepository>(),
            instance<FileParser>(),
            instance<DriveItemsRepository>(),
            instance<DatasetSettingsManager>(),
            instance<ShareManager>()
        )
    }

    bind<DriveItemVariantManager>() with singleton {
        // It resolves the same DriveItemsRepository binding that DriveItemManager uses.
        DriveItemVariantManager(instance<DriveItemsRepository>())
    }
}
