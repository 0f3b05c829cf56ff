/*
 * Packs a project's flows, connectors and connector sample data into an in-memory gzip tar archive
 * with a root meta.json and samples, connectors and flows folders, and reads such an archive back
 * into ProjectData. A second writeToArchive packs an arbitrary file and folder tree instead. All
 * JSON entries go through prettyPrintJson, both when written and when read. On import, every entry
 * is collected first, and connectors are repointed at extracted sample files only after
 * importSamples has written those files.
 */
package ai.garrovio.backend.export

import ai.garrovio.backend.common.tools.files.ArchiveFolderScope
import ai.garrovio.backend.common.tools.files.OSFileContent
import ai.garrovio.backend.common.tools.files.OSFolderContent
import ai.garrovio.backend.common.tools.files.OSPathItem
import ai.garrovio.backend.common.tools.files.createDirectories
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.fileBaseName
import ai.garrovio.backend.common.tools.files.fileName
import ai.garrovio.backend.common.tools.files.folder
import ai.garrovio.backend.common.tools.files.gzip
import ai.garrovio.backend.common.tools.files.gzipTar
import ai.garrovio.backend.common.tools.files.readEntryContent
import ai.garrovio.backend.common.tools.files.tar
import ai.garrovio.tools.multithread.mapParallel

import com.charleskorn.kaml.MultiLineStringStyle
import com.charleskorn.kaml.SequenceStyle
import com.charleskorn.kaml.SingleLineStringStyle
import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlConfiguration

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Paths

import kotlin.random.Random

import kotlinx.io.readByteArray
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

import org.apache.commons.compress.archivers.tar.TarArchiveEntry

class ProjectSerializer(val serializer: Json) {
    /**
     * Copies the settings of the injected serializer and turns on pretty printing. The injected
     * serializer is used only to build this instance.
     */
    val prettyPrintJson = Json(serializer) { prettyPrint = true }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
        /**
         * Differs from yamlSerializer in writing sequences in flow style rather than block style,
         * and in not setting encodeDefaults to false.
         */
        val yamlRootSerializer: Yaml = Yaml(
            configuration = YamlConfiguration(
                encodingIndentationSize = 2,
                sequenceStyle = SequenceStyle.Flow,
                singleLineStringStyle = SingleLineStringStyle.SingleQuoted,
                multiLineStringStyle = MultiLineStringStyle.DoubleQuoted,
                sequenceBlockIndent = 4
            )
        )
        val yamlSerializer: Yaml = Yaml(
            configuration = YamlConfiguration(
                encodeDefaults = false,
                encodingIndentationSize = 2,
                sequenceStyle = SequenceStyle.Block,
                singleLineStringStyle = SingleLineStringStyle.SingleQuoted,
                multiLineStringStyle = MultiLineStringStyle.DoubleQuoted,
                sequenceBlockIndent = 4
            )
        )
    }


    /**
     * Archive entries take bytes, so values are JSON-encoded straight into a byte buffer.
     */
    private inline fun <reified T> encodeToBinary(value: T): ByteArray {
        val stream = ByteArrayOutputStream()
        prettyPrintJson.encodeToStream(value, stream)
        return stream.toByteArray()
    }

    private inline fun <reified T> decodeFromBinary(bytes: ByteArray): T {
        return prettyPrintJson.decodeFromStream(ByteArrayInputStream(bytes))
    }

    fun writeToJson(flow: ExportedFlow): String =
        prettyPrintJson.encodeToString(ExportedFlow.serializer(), flow)


    fun writeToArchive(projectData: ProjectData): ByteArray {
        val exportedFlows = projectData.flows
        // Connectors embedded in flows are hoisted into one list so that each is stored as its own
        // entry under connectors/.
        val allConnectors = projectData.connectors + exportedFlows.flatMap { it.connectors }
        // Flows are stored with empty connector lists, so connector data lives only in the
        // connectors folder. readFromArchive therefore returns flows without embedded connectors.
        val flowsWithoutConnectors = exportedFlows.map { it.copy(connectors = listOf()) }

        val output = ByteArrayOutputStream()
        // use closes the tar and gzip streams before toByteArray runs, so the archive trailer is
        // flushed into output first.
        output.gzipTar().use { tarOutput ->
            val root = ArchiveFolderScope("", tarOutput)
            val meta = ContainerMeta()
            root.file("meta.json", prettyPrintJson.encodeToString(ContainerMeta.serializer(), meta))
            // Child scopes share the root's archive and differ only in their path prefix.
            val samples = ArchiveFolderScope("${root.folderAndSeparator}samples", root.archive)
            // The filter already drops null sampleData, so the elvis throw below only satisfies
            // the compiler's nullability check.
            allConnectors.filter { it.sampleData != null }.forEach {
                val content = GarrovioCSVPrinter.writeToCsv(
                    it.sampleData ?: throw IllegalArgumentException("Sample data for connector ${it.name} is null")
                )
                // Named by sampleDataFile. Import keys samples by entry file name, and
                // importSamples resolves connectors by this same field.
                samples.file(it.sampleDataFile, content.readByteArray())
            }
            val connectors = ArchiveFolderScope("${root.folderAndSeparator}connectors", root.archive)
            allConnectors.forEach {
                // Connector entries are named by id, while flow entries below are named by flow
                // name.
                connectors.file("${it.id}.json", encodeToBinary(it))
            }
            val flows = ArchiveFolderScope("${root.folderAndSeparator}flows", root.archive)
            flowsWithoutConnectors.forEach {
                flows.file("${it.name}.json", encodeToBinary(it))
            }
        }
        return output.toByteArray()
    }

    fun writeToArchive(dbtProjectFile: List<OSPathItem>): ByteArray {
        val output = ByteArrayOutputStream()
        output.gzipTar().use { tarOutput ->
            val root = ArchiveFolderScope("", tarOutput)
            writeTree(root, dbtProjectFile)
        }
        return output.toByteArray()
    }

    /**
     * Recurses depth-first, with parent holding the accumulated folder path. Each folder's
     * fullName plus a trailing slash becomes the parent for its children.
     */
    private fun writeTree(
        scope: ArchiveFolderScope,
        tree: List<OSPathItem>,
        parent: String? = null
    ) {
        tree.forEach {
            when (it) {
                is OSFileContent -> {
                    scope.file(it.fullName(parent), it.body)
                }

                is OSFolderContent -> {
                    writeTree(scope, it.children, "${it.fullName(parent)}/")
                }
            }
        }
    }

    suspend fun readFromArchive(
        name: String,
        exportPath: Path,
        stream: InputStream
    ): ProjectData {
        // A stream that is not gzip throws IOException here. The null result then makes
        // checkNotNull fail with IllegalStateException.
        val gzipStream = try {
            stream.gzip()
        } catch (e: IOException) {
            logger.info { "Imported flows from $name not in .tar.gz format, falling back to json" }
            null
        }
        checkNotNull(gzipStream) { "Not supported app file archive" }
        val importedConnectors = mutableListOf<ConnectorInfo>()
        val importedFlows = mutableListOf<ExportedFlow>()
        val importedSamples = mutableMapOf<String, ByteArray>()
        gzipStream.tar().use { tarInput ->
            tarInput.forEach { entry: TarArchiveEntry ->
                val contents = tarInput.readEntryContent(entry)
                // Entries with no content are skipped, so their folder is never examined.
                if (contents.isNotEmpty()) {
                    val dir = entry.folder
                    // Dispatches on the entry's folder. At root level, only an entry with base
                    // name meta is inspected.
                    when (dir) {
                        "flows" -> importedFlows.add(decodeFromBinary<ExportedFlow>(contents))
                        "connectors" -> importedConnectors.add(decodeFromBinary<ConnectorInfo>(contents))
                        "samples" -> importedSamples += (entry.fileName to contents)
                        "" -> {
                            if (entry.fileBaseName == "meta") {
                                val meta = decodeFromBinary<ContainerMeta>(contents)
                                // Any version other than 3 is only logged, and the import
                                // continues.
                                if (meta.containerVersion != 3) {
                                    logger.error { "Unsupported container version: ${meta.containerVersion}" }
                                    logger.warn { "Trying to import anyway" }
                                }
                            }
                        }

                        else -> logger.warn { "Unknown folder in imported archive: $dir" }
                    }

                }
            }
        }
        // Without samples, connectors keep the sampleDataFile values stored in the archive.
        if (importedSamples.isNotEmpty()) {
            importSamples(exportPath, importedSamples, importedConnectors)
        }
        return ProjectData(
            flows = importedFlows,
            connectors = importedConnectors
        )
    }

    private suspend fun importSamples(
        exportPath: Path,
        importedSamples: Map<String, ByteArray>,
        importedConnectors: MutableList<ConnectorInfo>
    ) {
        val sampleDir = createNewTempDirectory(exportPath)
        // Each sample entry is passed to writeSample concurrently. The suspend call returns before
        // connectors are checked for extracted files.
        val writeSample = ProjectSerializerImportSamplesClosure2(sampleDir)
        importedSamples.entries.mapParallel { writeSample(it) }
        // Point connectors at the extracted sample files where they exist
        importedConnectors.indices.forEach {
            val connector = importedConnectors[it]
            val newSamplePath = Path(sampleDir, connector.sampleDataFile)
            // A connector is repointed only if its resolved path stays inside sampleDir and a file
            // exists there. For example, a sampleDataFile of ../x.csv normalizes outside sampleDir
            // and is left unchanged.
            if (isWithinFolder(sampleDir, newSamplePath) && newSamplePath.exists()) {
                importedConnectors[it] = connector.copy(sampleDataFile = newSamplePath.toString())
            }
        }
    }

    private fun isWithinFolder(folder: Path, candidate: Path): Boolean {
        val base = Paths.get(folder.toString()).toAbsolutePath().normalize()
        val target = Paths.get(candidate.toString()).toAbsolutePath().normalize()
        // Both paths are absolutized and normalized before comparison. Path.startsWith matches
        // whole name elements, so /e/exported70 is not inside /e/exported7. The inequality check
        // excludes the folder itself.
        return target != base && target.startsWith(base)
    }

    private fun createNewTempDirectory(exportPath: Path): Path {
        var sampleDir: Path
        do {
            // Draws a name from exported0 to exported2147483646 and redraws until no existing path
            // has that name.
            sampleDir = Path(exportPath, "exported${Random.nextInt(0, Int.MAX_VALUE)}")
        } while (sampleDir.exists())
        // The directory is created only after an unused name has been found.
        sampleDir.createDirectories()
        return sampleDir
    }
}
