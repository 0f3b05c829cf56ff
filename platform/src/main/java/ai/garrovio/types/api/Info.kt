package ai.garrovio.types.api

/** An item kept in a repository under its [id]. */
interface Info<ID> {
    val id: ID

    /** The same item under the id a repository assigned to it. */
    fun withId(id: Int): Info<ID>
}
