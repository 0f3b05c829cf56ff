package ai.garrovio.backend.db.common.sqlBuilder

/** A database schema, by name. */
class Schema(name: String) {
    val identifier: String = name
}

/** A database sequence, by name. */
class Sequence(name: String) {
    val identifier: String = name

    override fun equals(other: Any?): Boolean = other is Sequence && identifier == other.identifier

    override fun hashCode(): Int = identifier.hashCode()
}
