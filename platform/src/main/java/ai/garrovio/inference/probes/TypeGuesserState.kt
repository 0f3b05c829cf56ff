package ai.garrovio.inference.probes

/**
 * Guesses the type of a column from its values: each value read rules out the [probes] that do not accept it;
 * the guess is the first probe left, the probes being given the narrowest first.
 */
class TypeGuesserState(probes: Array<TypeProbe>) {
    private val candidates: MutableList<TypeProbe> = probes.toMutableList()

    /** Rules out the probes [value] does not fit; a NULL fits any type, and so does blank text when [skipBlank]. */
    fun probes(value: String?, skipBlank: Boolean = false) {
        if (value == null || (skipBlank && value.isBlank())) return
        candidates.removeAll { !it.accepts(value) }
    }

    /** The narrowest probe every value read fits; null when none does. */
    fun currentProbe(): TypeProbe? = candidates.firstOrNull()
}
