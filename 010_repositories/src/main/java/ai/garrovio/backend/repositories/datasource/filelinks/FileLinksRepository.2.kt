package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.core.graph.dataimage.SyncFileLinkInfo
import kotlinx.io.files.Path

val String.syncFilePath
    get() = Path(this).toString()
        .replace("/", "_")
        .replace("\\", "_")
        .replace(":", "_")

val FileLinkInfo.asSyncFileLinkInfo
    get() = when (this) {
        is LocalFileLinkInfo -> SyncFileLinkInfo(
            id,
            filePath.syncFilePath,
            refreshKey,
            fileSize,
            name,
            permissions
        )

        is SyncFileLinkInfo -> this
    }
