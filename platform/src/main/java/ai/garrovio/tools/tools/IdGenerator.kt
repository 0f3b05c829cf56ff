package ai.garrovio.tools.tools

import java.util.UUID

/** Ids for new items. */
object IdGenerator {
    fun generateId(): String = UUID.randomUUID().toString()
}

val idGenerator: IdGenerator get() = IdGenerator
