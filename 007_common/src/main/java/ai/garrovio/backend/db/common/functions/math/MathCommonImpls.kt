/*
 * Holds one SQL builder per supported math function, all created eagerly from the single
 * FunctionProvider passed to the constructor so they share the same dialect hooks. A caller picks
 * a field, such as maxImpl or moduleImpl, and calls its build with typed parameter expressions and
 * flow settings to get a SQL Expression.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider

/**
 * Open so a dialect can subclass it; only degreesImpl and radiansImpl are open, so they are the
 * only builders a subclass can replace, while every other field keeps its common implementation.
 */
open class MathCommonImpls(functionProvider: FunctionProvider) {
  /**
   * Fields are typed as FunctionImplBase rather than their concrete classes, so callers depend
   * only on build(params, flowSettings).
   */
  val moduleImpl: FunctionImplBase = ModuleCommonFunctionImpl(functionProvider)
  val powerImpl: FunctionImplBase = PowerCommonFunctionImpl(functionProvider)
  val randomImpl: FunctionImplBase = RandomCommonFunctionImpl(functionProvider)
  val piImpl: FunctionImplBase = PiCommonFunctionImpl(functionProvider)
  val maxImpl: FunctionImplBase = MaxInRowCommonFunctionImpl(functionProvider)
  val minImpl: FunctionImplBase = MinInRowCommonFunctionImpl(functionProvider)
  val absImpl: FunctionImplBase = AbsCommonFunctionImpl(functionProvider)
  val cosImpl: FunctionImplBase = CosCommonFunctionImpl(functionProvider)
  /**
   * When a subclass overrides this, its own instance is returned instead, but the common one is
   * still constructed first because the base initializer runs before the subclass's.
   */
  open val degreesImpl: FunctionImplBase = DegreesCommonFunctionImpl(functionProvider)
  open val radiansImpl: FunctionImplBase = RadiansCommonFunctionImpl(functionProvider)
  val tanImpl: FunctionImplBase = TanCommonFunctionImpl(functionProvider)
  val atanImpl: FunctionImplBase = AtanCommonFunctionImpl(functionProvider)
  val atan2Impl: FunctionImplBase = Atan2CommonFunctionImpl(functionProvider)
  val sinImpl: FunctionImplBase = SinCommonFunctionImpl(functionProvider)
  val asinImpl: FunctionImplBase = AsinCommonFunctionImpl(functionProvider)
  val acosImpl: FunctionImplBase = AcosCommonFunctionImpl(functionProvider)
  val cotImpl: FunctionImplBase = CotCommonFunctionImpl(functionProvider)
  val ceilingImpl: FunctionImplBase = CeilingCommonFunctionImpl(functionProvider)
  val floorImpl: FunctionImplBase = FloorCommonFunctionImpl(functionProvider)
  val roundImpl: FunctionImplBase = RoundCommonFunctionImpl(functionProvider)
  val roundUpImpl: FunctionImplBase = RoundUpCommonFunctionImpl(functionProvider)
  val roundDownImpl: FunctionImplBase = RoundDownCommonFunctionImpl(functionProvider)
  val sqrtImpl: FunctionImplBase = SqrtCommonFunctionImpl(functionProvider)
  val expImpl: FunctionImplBase = ExpCommonFunctionImpl(functionProvider)
  val lnImpl: FunctionImplBase = LnCommonFunctionImpl(functionProvider)
  val log10Impl: FunctionImplBase = Log10CommonFunctionImpl(functionProvider)
  val logImpl: FunctionImplBase = LogCommonFunctionImpl(functionProvider)
  val signImpl: FunctionImplBase = SignCommonFunctionImpl(functionProvider)
  val quotientImpl: FunctionImplBase = QuotientCommonFunctionImpl(functionProvider)
  val isOddImpl: FunctionImplBase = IsOddCommonFunctionImpl(functionProvider)
  val isEvenImpl: FunctionImplBase = IsEvenCommonFunctionImpl(functionProvider)
  val avgImpl: FunctionImplBase = AvgInRowCommonFunctionImpl(functionProvider)
}
