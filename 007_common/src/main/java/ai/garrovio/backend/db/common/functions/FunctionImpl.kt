/*
 * Pairs a function name with its SQL builder. Two entries are equal only when name and builder
 * both match, and the hash uses only the name, which equal entries always share.
 */
package ai.garrovio.backend.db.common.functions

class FunctionImpl(val name: String, val builder: FunctionImplBase) {

    override fun hashCode(): Int = name.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FunctionImpl

        if (name != other.name) return false
        if (builder != other.builder) return false

        return true
    }
}
