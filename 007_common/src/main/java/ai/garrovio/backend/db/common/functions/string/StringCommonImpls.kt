/*
 * Assembles one string-function builder per supported operation, and every builder that takes the
 * FunctionProvider gets this same one, so they emit SQL through the same dialect functions. Most
 * builders wrap the provider; a few are singleton objects needing none, and two are composed from
 * earlier builders in this same registry.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider

/**
 * Open so that a subclass can replace containsImpl, the only overridable member here.
 */
open class StringCommonImpls(functionProvider: FunctionProvider) {
  val arrayToStringImpl: FunctionImplBase = ArrayToStringCommonFunctionImpl(functionProvider)
  /**
   * Referenced without a constructor call, these entries are singleton objects that do not take
   * the provider.
   */
  val compareImpl: FunctionImplBase = CompareStringCommonFunctionImpl
  val concatImpl: FunctionImplBase = ConcatCommonFunctionImpl
  open val containsImpl: FunctionImplBase = ContainsCommonFunctionImpl(functionProvider)
  val inImpl: FunctionImplBase = InCommonFunctionImpl
  val leftImpl: FunctionImplBase = LeftCommonFunctionImpl(functionProvider)
  val lengthImpl: FunctionImplBase = LengthCommonFunctionImpl(functionProvider)
  val lowerImpl: FunctionImplBase = LowerCommonFunctionImpl
  val matchesImpl: FunctionImplBase = MatchesCommonFunctionImpl(functionProvider)
  val padImpl: FunctionImplBase = PadCommonFunctionImpl(functionProvider)
  val properImpl: FunctionImplBase = ProperCommonFunctionImpl(functionProvider)
  val removeSymbolsImpl: FunctionImplBase = RemoveSymbolsCommonFunctionImpl(functionProvider)
  /**
   * Must stay below removeSymbolsImpl: properties initialize in declaration order, so moving it up
   * would hand the wrapper an uninitialized, null reference.
   */
  val removeWhitespacesImpl: FunctionImplBase = RemoveWhitespacesCommonFunctionImpl(removeSymbolsImpl)
  val repeatImpl: FunctionImplBase = RepeatCommonFunctionImpl(functionProvider)
  val reverseImpl: FunctionImplBase = ReverseCommonFunctionImpl(functionProvider)
  val rightImpl: FunctionImplBase = RightCommonFunctionImpl(functionProvider)
  val spacesImpl: FunctionImplBase = SpacesCommonFunctionImpl(functionProvider)
  val stuffImpl: FunctionImplBase = StuffCommonFunctionImpl(functionProvider)
  val substringImpl: FunctionImplBase = SubstringCommonFunctionImpl(functionProvider)
  val trimImpl: FunctionImplBase = TrimCommonFunctionImpl(functionProvider)
  val upperImpl: FunctionImplBase = UpperCommonFunctionImpl
  val endsWithStringImpl: FunctionImplBase = EndsWithStringCommonFunctionImpl(functionProvider)
  val splitByRegexpNonJsonImpl: FunctionImplBase = SplitByRegexpNonJsonCommonFunctionImpl(functionProvider)
  /**
   * Likewise depends on splitByRegexpNonJsonImpl being initialized first; the same provider is
   * also given directly.
   */
  val splitByStringNonJsonImpl: FunctionImplBase = SplitByStringNonJsonCommonFunctionImpl(functionProvider, splitByRegexpNonJsonImpl)
  val startsWithStringImpl: FunctionImplBase = StartsWithStringCommonFunctionImpl(functionProvider)
}
