/*
 * A singleton (Int) -> String function that renders an integer as decimal text, e.g. 3 → "3".
 */
package ai.garrovio.backend.db.postgresql

internal object PostgreSQLFunctionProviderPrintJsonpathClosure2 : (Int) -> String {
    override fun invoke(p1: Int): String {
        return p1.toString()
    }
}
