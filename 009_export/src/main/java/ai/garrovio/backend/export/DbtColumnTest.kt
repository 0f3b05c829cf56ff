/*
 * Sealed set of column tests: two singleton checks, plus accepted_values holding its allowed
 * strings.
 */
package ai.garrovio.backend.export

import kotlinx.serialization.Serializable

@Serializable
sealed class DbtColumnTest {
    companion object {
        data object not_null : DbtColumnTest()

        data object unique : DbtColumnTest()
    }

    /**
     * Values are a Set, so duplicate strings collapse.
     */
    class accepted_values(
        val values: Set<String>,
    ) : DbtColumnTest()
}
