/*
 * Produces the text "Catch" followed by the suffix given at construction.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

class JobRunsRepositoryFSSweepGarbageInlinedCatchClosure(private val sfx: String) : () -> Any {
    override fun invoke(): Any = "Catch${sfx}"
}
