/*
 * Pairs a file link with a nullable file format and a flag about the name's extension.
 */
package ai.garrovio.backend.dataflow.datasource.fileparser

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import kotlinx.serialization.Serializable

/**
 * FileLinkInfo and FileFormat both need serializers for this annotation to compile.
 */
@Serializable
data class FileFormatDTO(
    val fileLink: FileLinkInfo,
    val fileFormat: FileFormat?,
    val nameWithExtension: Boolean
)
