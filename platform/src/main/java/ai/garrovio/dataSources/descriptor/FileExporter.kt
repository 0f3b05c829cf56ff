package ai.garrovio.dataSources.descriptor

import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import kotlinx.io.files.Path

/**
 * Writes a file to [filePath] through a temporary file beside it, moved to its place once complete, so that a
 * reader never sees it half written.
 */
internal fun writeFileAtomically(filePath: String, write: (java.nio.file.Path) -> Long): DataFile {
    val target = Paths.get(filePath).toAbsolutePath()
    Files.createDirectories(target.parent)
    val temporary = target.resolveSibling(target.fileName.toString() + ".part")
    try {
        val rows = write(temporary)
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return DataFile(Path(target.toString()), rows)
    } finally {
        Files.deleteIfExists(temporary)
    }
}

/** A cell value as text: numbers in plain notation, other values as they print; null stays null. */
internal fun cellText(value: Any?): String? = when (value) {
    null -> null
    is BigDecimal -> value.toPlainString()
    else -> value.toString()
}
