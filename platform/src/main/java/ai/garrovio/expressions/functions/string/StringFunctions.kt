/*
 * Declares the text functions. Most extend TextFunction, which puts the String argument text first
 * and the function's extra arguments after it. Shared argument values give caseSensitive a default
 * of true, and index and maxChunks a default of 0. Every result type is fixed. Substring alone
 * computes a default from another argument: a missing length becomes an invocation of Length on
 * the first argument, written through LengthFunction.name so a rename carries over, and the lambda
 * yields null when there are no arguments.
 */
package ai.garrovio.expressions.functions.string

import ai.garrovio.expressions.functions.DefaultValue
import ai.garrovio.expressions.functions.FunctionArgument
import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.FunctionTypes.any
import ai.garrovio.expressions.functions.FunctionTypes.arg
import ai.garrovio.expressions.functions.FunctionTypes.array
import ai.garrovio.expressions.functions.FunctionTypes.boolean
import ai.garrovio.expressions.functions.FunctionTypes.integer
import ai.garrovio.expressions.functions.FunctionTypes.string
import ai.garrovio.expressions.functions.FunctionTypes.vararg
import ai.garrovio.expressions.language.main.BooleanConst
import ai.garrovio.expressions.language.main.FunctionInvocation
import ai.garrovio.expressions.language.main.IntConst
import ai.garrovio.expressions.language.main.ReferenceName
import ai.garrovio.expressions.language.main.StringConst
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.EnumType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.PrimitiveType

private val text = arg("text", string)
/**
 * CompareString declares its own caseSensitive with a default of false, so it does not share this
 * default of true.
 */
private val caseSensitive = arg("caseSensitive", boolean, default = BooleanConst(true))
/**
 * index is taken by Extract, the FindMatchOf* functions and both SubstringDelimiter forms.
 * maxChunks is taken by the four split functions.
 */
private val index = arg("index", integer, default = IntConst(0))
private val maxChunks = arg("maxChunks", integer, default = IntConst(0))

/** A function of texts giving [retType]; [extra] follow the first argument, `text`. */
abstract class TextFunction(name: String, extra: List<FunctionArgument>, retType: ExpressionType) :
    FunctionDeclaration(name, listOf(text) + extra, retType)

/**
 * separator defaults to ",". ArrayToString, CompareString, Concat, In and Spaces extend
 * FunctionDeclaration directly, so they have no leading text argument.
 */
object ArrayToStringFunction : FunctionDeclaration(
    "ArrayToString", listOf(arg("array", array), arg("separator", string, default = StringConst(","))), PrimitiveType.String
)

/** `CompareString(first, second, caseSensitive)`: true when the texts are equal. */
object CompareStringFunction : FunctionDeclaration(
    "CompareString",
    listOf(arg("first", string), arg("second", string), arg("caseSensitive", boolean, default = BooleanConst(false))),
    PrimitiveType.Boolean
)

/**
 * The required value plus the vararg mean Concat needs at least one argument of any type.
 */
object ConcatFunction : FunctionDeclaration("Concat", listOf(arg("value", any), vararg("values", any)), PrimitiveType.String)

/**
 * Contains, Matches and the CountMatches, EndsWith and StartsWith forms all take a pattern or
 * substring, then caseSensitive with a default of true.
 */
object ContainsFunction : TextFunction("Contains", listOf(arg("substring", string), caseSensitive), PrimitiveType.Boolean)

object CountMatchesRegexpFunction : TextFunction("CountMatchesRegexp", listOf(arg("regexp", string), caseSensitive), PrimitiveType.Integer)
object CountMatchesStringFunction : TextFunction("CountMatchesString", listOf(arg("substring", string), caseSensitive), PrimitiveType.Integer)

object EndsWithRegexpFunction : TextFunction("EndsWithRegexp", listOf(arg("regexp", string), caseSensitive), PrimitiveType.Boolean)
object EndsWithStringFunction : TextFunction("EndsWithString", listOf(arg("suffix", string), caseSensitive), PrimitiveType.Boolean)
object StartsWithRegexpFunction : TextFunction("StartsWithRegexp", listOf(arg("regexp", string), caseSensitive), PrimitiveType.Boolean)
object StartsWithStringFunction : TextFunction("StartsWithString", listOf(arg("prefix", string), caseSensitive), PrimitiveType.Boolean)

/** `Extract(text, regexp, startRegexp, endRegexp, index)`: a match of regexp between two others. */
object ExtractFunction : TextFunction(
    "Extract",
    listOf(
        arg("regexp", string),
        arg("startRegexp", string, default = StringConst("")),
        arg("endRegexp", string, default = StringConst("")),
        index,
    ),
    PrimitiveType.String
)

/**
 * The singular FindMatchOf forms take index and return String, while the plural FindMatchesOf
 * forms take no index and return ArrayType.stringArray.
 */
object FindMatchOfRegexpFunction : TextFunction("FindMatchOfRegexp", listOf(arg("regexp", string), caseSensitive, index), PrimitiveType.String)
object FindMatchOfStringFunction : TextFunction("FindMatchOfString", listOf(arg("substring", string), caseSensitive, index), PrimitiveType.String)
object FindMatchesOfRegexpFunction : TextFunction("FindMatchesOfRegexp", listOf(arg("regexp", string), caseSensitive), ArrayType.stringArray)
object FindMatchesOfStringFunction : TextFunction("FindMatchesOfString", listOf(arg("substring", string), caseSensitive), ArrayType.stringArray)

/** `In(value, candidate, ...)`: true when value equals one of the candidates. */
object InFunction : FunctionDeclaration("In", listOf(arg("value", any), vararg("candidates", any)), PrimitiveType.Boolean)

/**
 * Left and Right take one required length. Length, Lower, Upper, Proper and Reverse take only the
 * text.
 */
object LeftFunction : TextFunction("Left", listOf(arg("length", integer)), PrimitiveType.String)
object RightFunction : TextFunction("Right", listOf(arg("length", integer)), PrimitiveType.String)
object LengthFunction : TextFunction("Length", emptyList(), PrimitiveType.Integer)
object LowerFunction : TextFunction("Lower", emptyList(), PrimitiveType.String)
object UpperFunction : TextFunction("Upper", emptyList(), PrimitiveType.String)
object ProperFunction : TextFunction("Proper", emptyList(), PrimitiveType.String)
object ReverseFunction : TextFunction("Reverse", emptyList(), PrimitiveType.String)

object MatchesFunction : TextFunction("Matches", listOf(arg("regexp", string), caseSensitive), PrimitiveType.Boolean)

/** `Pad(text, padding, length, side)`: the text filled with padding up to length, on the left or right. */
object PadFunction : TextFunction(
    "Pad",
    listOf(arg("padding", string), arg("length", integer), arg("side", setOf(EnumType.PadOption), default = StringConst("LEFT"))),
    PrimitiveType.String
)

/** `RemoveSymbols(text, symbols, ...)`: the text without the characters given. */
object RemoveSymbolsFunction : TextFunction("RemoveSymbols", listOf(vararg("symbols", string)), PrimitiveType.String)
/**
 * RemoveSymbols above takes the text and then any number of symbol strings, while
 * RemoveWhitespaces takes only the text.
 */
object RemoveWhitespacesFunction : TextFunction("RemoveWhitespaces", emptyList(), PrimitiveType.String)
object RepeatFunction : TextFunction("Repeat", listOf(arg("count", integer)), PrimitiveType.String)
/**
 * Spaces takes only a count and no text, which is why it does not extend TextFunction.
 */
object SpacesFunction : FunctionDeclaration("Spaces", listOf(arg("count", integer)), PrimitiveType.String)

/**
 * all defaults to true and comes after caseSensitive, giving ReplaceRegexp(text, regexp,
 * replacement, caseSensitive, all). ReplaceString below has the same shape with a substring.
 */
object ReplaceRegexpFunction : TextFunction(
    "ReplaceRegexp",
    listOf(arg("regexp", string), arg("replacement", string), caseSensitive, arg("all", boolean, default = BooleanConst(true))),
    PrimitiveType.String
)

object ReplaceStringFunction : TextFunction(
    "ReplaceString",
    listOf(arg("substring", string), arg("replacement", string), caseSensitive, arg("all", boolean, default = BooleanConst(true))),
    PrimitiveType.String
)

/**
 * The four split functions share the shape (text, separator or regexp, caseSensitive, maxChunks)
 * and the stringArray result. In these declarations the NonJson pair differs only by name.
 */
object SplitByRegexpFunction : TextFunction("SplitByRegexp", listOf(arg("regexp", string), caseSensitive, maxChunks), ArrayType.stringArray)
object SplitByStringFunction : TextFunction("SplitByString", listOf(arg("separator", string), caseSensitive, maxChunks), ArrayType.stringArray)

/** Like [SplitByRegexpFunction], as a database array rather than JSON. */
object SplitByRegexpNonJsonFunction : TextFunction("SplitByRegexpNonJson", listOf(arg("regexp", string), caseSensitive, maxChunks), ArrayType.stringArray)
object SplitByStringNonJsonFunction : TextFunction("SplitByStringNonJson", listOf(arg("separator", string), caseSensitive, maxChunks), ArrayType.stringArray)

/** `Stuff(text, start, length, replacement)`: the text with length characters from start replaced. */
object StuffFunction : TextFunction(
    "Stuff", listOf(arg("start", integer), arg("length", integer), arg("replacement", string)), PrimitiveType.String
)

/** `Substring(text, start, length)`; without length, up to the end of the text. */
object SubstringFunction : TextFunction(
    "Substring",
    listOf(
        arg("start", integer),
        FunctionArgument(
            "length", integer,
            DefaultValue(PrimitiveType.Integer) { arguments ->
                arguments.firstOrNull()?.let { FunctionInvocation(ReferenceName(LengthFunction.name), listOf(it)) }
            }
        ),
    ),
    PrimitiveType.String
)

/**
 * Both delimiter forms take a start, an end and an index, and differ only in whether the
 * delimiters are texts or regexps.
 */
object SubstringDelimiterFunction : TextFunction(
    "SubstringDelimiter", listOf(arg("startDelimiter", string), arg("endDelimiter", string), index), PrimitiveType.String
)

object SubstringRegexpDelimiterFunction : TextFunction(
    "SubstringRegexpDelimiter", listOf(arg("startRegexp", string), arg("endRegexp", string), index), PrimitiveType.String
)

/** `Trim(text, characters, side)`: the text without the characters at its ends. */
object TrimFunction : TextFunction(
    "Trim",
    listOf(arg("characters", string, default = StringConst(" ")), arg("side", setOf(EnumType.TrimOption), default = StringConst("BOTH"))),
    PrimitiveType.String
)
