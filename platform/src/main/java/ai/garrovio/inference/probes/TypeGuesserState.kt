package ai.garrovio.inference.probes

/**
 * Guesses the type of a column from its values: each value read rules out the [probes] that do not accept it;
 * the guess is the first probe left, the probes being given the narrowest first. With [otherTypesAfter] every
 * primitive probe follows the given ones, so that values the given types do not fit get the narrowest type they fit.
 */
class TypeGuesserState(probes: Array<TypeProbe>, otherTypesAfter: Boolean = false) {
    private val candidates: MutableList<TypeProbe> =
        (probes.asList() + if (otherTypesAfter) PrimitiveProbe.all else emptyList()).distinct().toMutableList()

    /** Rules out the probes [value] does not fit; a NULL fits any type, and so does blank text when [skipBlank]. */
    fun probes(value: String?, skipBlank: Boolean = false) {
        if (value == null || (skipBlank && value.isBlank())) return
        candidates.removeAll { !it.accepts(value) }
    }

    /** The narrowest probe every value read fits; null when none does. */
    fun currentProbe(): TypeProbe? = candidates.firstOrNull()
}
