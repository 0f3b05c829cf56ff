/*
 * An error for a failed parse that records the whole layout and value plus the pair of elements
 * that did not match.
 */
package ai.garrovio.backend.common.dateTimeParser

public data class ParseError(
    val layout: String,
    val value: String,
    val layoutElem: String,
    val valueElem: String,
    override val message: String,
) : Error(message) {
    override fun toString(): String {
        // An empty message adds no suffix, so the text ends with the layout element.
        val suffix = if (message != "") " with message $message" else ""
        return "Error while parsing ${value.quote()} as ${layout.quote()}: cannot parse ${valueElem.quote()} as ${layoutElem.quote()}$suffix"
    }
}
