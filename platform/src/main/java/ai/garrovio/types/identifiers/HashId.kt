package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/** The hash of a node's settings: it changes whenever the node's result would change. */
@Serializable
@JvmInline
value class HashId(val hash: String) {
    companion object {
        /** The hash given to tables written by job runs, which do not depend on a design state. */
        val production = HashId("production")
    }
}
