/*
 * Registers the string expression functions with their common SQL-building implementations by
 * adding each pair to a shared registry set. One inline extension on StringCommonImpls runs a list
 * of registerFunctionImpl calls, each pairing a function descriptor from the expressions package
 * with the matching implementation property of the receiver. Callers pass in the registry and read
 * it afterwards, so registering a new string function here needs both an import and a line below.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.registerFunctionImpl
import ai.garrovio.expressions.functions.string.ArrayToStringFunction
import ai.garrovio.expressions.functions.string.CompareStringFunction
import ai.garrovio.expressions.functions.string.ConcatFunction
import ai.garrovio.expressions.functions.string.ContainsFunction
import ai.garrovio.expressions.functions.string.EndsWithStringFunction
import ai.garrovio.expressions.functions.string.InFunction
import ai.garrovio.expressions.functions.string.LeftFunction
import ai.garrovio.expressions.functions.string.LengthFunction
import ai.garrovio.expressions.functions.string.LowerFunction
import ai.garrovio.expressions.functions.string.MatchesFunction
import ai.garrovio.expressions.functions.string.PadFunction
import ai.garrovio.expressions.functions.string.ProperFunction
import ai.garrovio.expressions.functions.string.RemoveSymbolsFunction
import ai.garrovio.expressions.functions.string.RemoveWhitespacesFunction
import ai.garrovio.expressions.functions.string.RepeatFunction
import ai.garrovio.expressions.functions.string.ReverseFunction
import ai.garrovio.expressions.functions.string.RightFunction
import ai.garrovio.expressions.functions.string.SpacesFunction
import ai.garrovio.expressions.functions.string.SplitByRegexpNonJsonFunction
import ai.garrovio.expressions.functions.string.SplitByStringNonJsonFunction
import ai.garrovio.expressions.functions.string.StartsWithStringFunction
import ai.garrovio.expressions.functions.string.StuffFunction
import ai.garrovio.expressions.functions.string.SubstringFunction
import ai.garrovio.expressions.functions.string.TrimFunction
import ai.garrovio.expressions.functions.string.UpperFunction

import java.util.HashSet

/**
 * Inline and written as an extension, so the implementation properties named below resolve against
 * the StringCommonImpls receiver, while run makes the passed registry the receiver for
 * registerFunctionImpl. Nothing is returned; the only effect is on the registry passed in. An
 * implementation swapped in a StringCommonImpls instance changes what gets registered here without
 * changing this list.
 */
inline fun StringCommonImpls.register (
    registry: HashSet<FunctionImpl>,
): Unit = registry.run {
    // Every call follows the same shape, descriptor first and implementation second, and no call
    // reads the result of another in the shown code, so the blank-line groups are only visual.
    registerFunctionImpl(ArrayToStringFunction, arrayToStringImpl)

    registerFunctionImpl(CompareStringFunction, compareImpl)
    registerFunctionImpl(ConcatFunction, concatImpl)
    registerFunctionImpl(ContainsFunction, containsImpl)
    registerFunctionImpl(InFunction, inImpl)
    registerFunctionImpl(LeftFunction, leftImpl)
    registerFunctionImpl(LengthFunction, lengthImpl)
    registerFunctionImpl(LowerFunction, lowerImpl)
    registerFunctionImpl(MatchesFunction, matchesImpl)
    registerFunctionImpl(PadFunction, padImpl)
    registerFunctionImpl(ProperFunction, properImpl)
    registerFunctionImpl(RemoveSymbolsFunction, removeSymbolsImpl)
    registerFunctionImpl(RemoveWhitespacesFunction, removeWhitespacesImpl)
    registerFunctionImpl(RepeatFunction, repeatImpl)
    registerFunctionImpl(ReverseFunction, reverseImpl)
    registerFunctionImpl(RightFunction, rightImpl)
    registerFunctionImpl(SpacesFunction, spacesImpl)
    registerFunctionImpl(StuffFunction, stuffImpl)
    registerFunctionImpl(SubstringFunction, substringImpl)
    registerFunctionImpl(TrimFunction, trimImpl)
    registerFunctionImpl(UpperFunction, upperImpl)

    // The prefix and suffix tests are registered under their own descriptors, which are separate
    // from ContainsFunction above.
    registerFunctionImpl(EndsWithStringFunction, endsWithStringImpl)
    registerFunctionImpl(StartsWithStringFunction, startsWithStringImpl)

    // Only the non-JSON split variants are registered in this set, one splitting by regular
    // expression and one by plain string.
    registerFunctionImpl(SplitByRegexpNonJsonFunction, splitByRegexpNonJsonImpl)
    registerFunctionImpl(SplitByStringNonJsonFunction, splitByStringNonJsonImpl)
}
