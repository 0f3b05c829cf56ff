/*
 * Collects text in a Jackson TextBuffer through the Appendable interface and overloads for char
 * arrays and other builders, then returns it as a String or char array; non-String sequences are
 * first turned into Strings.
 */
package ai.garrovio.backend.common.tools

import tools.jackson.core.util.BufferRecycler
import tools.jackson.core.util.TextBuffer

/**
 * Jackson optimized string builder.
 */
class JacksonStringBuilder : Appendable {
    /**
     * Each builder makes its own BufferRecycler.
     */
    val buffer = TextBuffer(BufferRecycler())

    override fun append(csq: CharSequence?): Appendable {
        // A null sequence appends nothing.
        csq ?: return this
        when (csq) {
            is String -> buffer.append(csq, 0, csq.length)
            else -> csq.toString().let { buffer.append(it, 0, it.length) }
        }
        return this
    }

    override fun append(csq: CharSequence?, start: Int, end: Int): Appendable {
        csq ?: return this
        when (csq) {
            // TextBuffer takes a length, Appendable passes an end index
            is String -> buffer.append(csq, start, end - start)
            else -> csq.subSequence(start, end).toString().let { buffer.append(it, 0, it.length) }
        }
        return this
    }

    /**
     * The end index is exclusive, so start 2 and end 5 appends three chars.
     */
    fun append(charArray: CharArray, start: Int, end: Int): Appendable {
        buffer.append(charArray, start, end - start)
        return this
    }

    fun append(another: JacksonStringBuilder): Appendable {
        // Takes all of the other builder's contents and appends them whole.
        val internalArray = another.buffer.contentsAsArray()
        buffer.append(internalArray, 0, internalArray.size)
        return this
    }

    override fun append(c: Char): Appendable {
        buffer.append(c)
        return this
    }

    override fun toString(): String {
        return buffer.contentsAsString()
    }

    fun contentsAsArray(): CharArray {
        return buffer.contentsAsArray()
    }
}
