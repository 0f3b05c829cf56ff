package ai.garrovio.backend.common.tools.files

import korlibs.crypto.SHA256
import kotlinx.io.asInputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

private const val DEFAULT_BUFFER_SIZE = 8192 * 8


val Path.sha256: String
    get() {
        // The file is hashed in chunks so large files are never loaded into memory at once
        val hash = SHA256.create()
        SystemFileSystem.source(this).buffered().asInputStream().use { input ->
            while (true) {
                val bytes = input.readNBytes(DEFAULT_BUFFER_SIZE)
                if (bytes.isEmpty()) break
                hash.update(bytes)
            }
        }
        return hash.digest().hex
    }
