/*
 * Builds, on invoke, the word "Catch" followed by the stored suffix.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

class SamplingUtilsExternalRandomSamplingQueryInlinedCatchClosure(private val sfx: String) : () -> Any {
    override fun invoke() = "Catch$sfx"
}
