/*
 * Registers the SQL-building math implementations held by a MathCommonImpls receiver into a
 * caller-supplied HashSet of FunctionImpl. Each registerFunctionImpl call pairs one
 * expression-level function descriptor with one implementation property of the receiver, so this
 * set links a math function in an expression to the code that renders it. The registry is passed
 * in and filled in place, which lets one set gather implementations from several such register
 * functions before it is used.
 */
@file:JvmName("KodeinKt")

package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.registerFunctionImpl
import ai.garrovio.expressions.functions.math.AbsFunction
import ai.garrovio.expressions.functions.math.AcosFunction
import ai.garrovio.expressions.functions.math.AsinFunction
import ai.garrovio.expressions.functions.math.Atan2Function
import ai.garrovio.expressions.functions.math.AtanFunction
import ai.garrovio.expressions.functions.math.AvgInRowFunction
import ai.garrovio.expressions.functions.math.CeilingFunction
import ai.garrovio.expressions.functions.math.CosFunction
import ai.garrovio.expressions.functions.math.CotFunction
import ai.garrovio.expressions.functions.math.DegreesFunction
import ai.garrovio.expressions.functions.math.ExpFunction
import ai.garrovio.expressions.functions.math.FloorFunction
import ai.garrovio.expressions.functions.math.IsEvenFunction
import ai.garrovio.expressions.functions.math.IsOddFunction
import ai.garrovio.expressions.functions.math.LnFunction
import ai.garrovio.expressions.functions.math.Log10Function
import ai.garrovio.expressions.functions.math.LogFunction
import ai.garrovio.expressions.functions.math.MaxInRowFunction
import ai.garrovio.expressions.functions.math.MinInRowFunction
import ai.garrovio.expressions.functions.math.ModuleFunction
import ai.garrovio.expressions.functions.math.PiFunction
import ai.garrovio.expressions.functions.math.PowerFunction
import ai.garrovio.expressions.functions.math.QuotientFunction
import ai.garrovio.expressions.functions.math.RadiansFunction
import ai.garrovio.expressions.functions.math.RandomFunction
import ai.garrovio.expressions.functions.math.RoundDownFunction
import ai.garrovio.expressions.functions.math.RoundFunction
import ai.garrovio.expressions.functions.math.RoundUpFunction
import ai.garrovio.expressions.functions.math.SignFunction
import ai.garrovio.expressions.functions.math.SinFunction
import ai.garrovio.expressions.functions.math.SqrtFunction
import ai.garrovio.expressions.functions.math.TanFunction

import java.util.HashSet

/**
 * Declared as an extension so the implementation properties (roundImpl, lnImpl and so on) resolve
 * against the MathCommonImpls receiver. Adding a math function means adding one more
 * registerFunctionImpl call here with its descriptor and implementation.
 */
fun MathCommonImpls.register(
    registry: HashSet<FunctionImpl>
) {
    // The rounding family (round, round up, round down, floor, ceiling) is registered first, each
    // descriptor with the receiver property of the matching name.
    registry.registerFunctionImpl(
        RoundFunction,
        roundImpl
    )
    registry.registerFunctionImpl(
        RoundUpFunction,
        roundUpImpl
    )
    registry.registerFunctionImpl(
        RoundDownFunction,
        roundDownImpl
    )
    registry.registerFunctionImpl(
        FloorFunction,
        floorImpl
    )
    registry.registerFunctionImpl(
        CeilingFunction,
        ceilingImpl
    )
    registry.registerFunctionImpl(
        AbsFunction,
        absImpl
    )
    // ModuleFunction is paired with moduleImpl. Keep the pair together when renaming either side.
    registry.registerFunctionImpl(
        ModuleFunction,
        moduleImpl
    )
    // Even and odd checks are separate descriptors with separate implementations, so each must be
    // registered on its own.
    registry.registerFunctionImpl(
        IsEvenFunction,
        isEvenImpl
    )

    registry.registerFunctionImpl(
        IsOddFunction,
        isOddImpl
    )

    registry.registerFunctionImpl(
        SignFunction,
        signImpl
    )

    registry.registerFunctionImpl(
        PowerFunction,
        powerImpl
    )
    registry.registerFunctionImpl(
        SqrtFunction,
        sqrtImpl
    )
    registry.registerFunctionImpl(
        LnFunction,
        lnImpl
    )
    registry.registerFunctionImpl(
        LogFunction,
        logImpl
    )
    registry.registerFunctionImpl(
        Log10Function,
        log10Impl
    )
    // QuotientFunction, RandomFunction and PiFunction below follow the same pattern. Each
    // descriptor is passed as an object with no constructor call, and its implementation property
    // comes from the receiver.
    registry.registerFunctionImpl(
        QuotientFunction,
        quotientImpl
    )

    registry.registerFunctionImpl(
        RandomFunction,
        randomImpl
    )

    registry.registerFunctionImpl(
        ExpFunction,
        expImpl
    )
    registry.registerFunctionImpl(
        PiFunction,
        piImpl
    )

    registry.registerFunctionImpl(
        SinFunction,
        sinImpl
    )

    registry.registerFunctionImpl(
        CosFunction,
        cosImpl
    )

    registry.registerFunctionImpl(
        TanFunction,
        tanImpl
    )
    registry.registerFunctionImpl(
        CotFunction,
        cotImpl
    )

    registry.registerFunctionImpl(
        AsinFunction,
        asinImpl
    )

    registry.registerFunctionImpl(
        AcosFunction,
        acosImpl
    )

    registry.registerFunctionImpl(
        AtanFunction,
        atanImpl
    )

    // Atan2Function has its own implementation, atan2Impl, apart from atanImpl.
    registry.registerFunctionImpl(
        Atan2Function,
        atan2Impl
    )
    registry.registerFunctionImpl(
        RadiansFunction,
        radiansImpl
    )
    registry.registerFunctionImpl(
        DegreesFunction,
        degreesImpl
    )
    // The three row-level aggregates are paired with properties whose names drop "InRow":
    // AvgInRowFunction with avgImpl, MaxInRowFunction with maxImpl, MinInRowFunction with minImpl.
    registry.registerFunctionImpl(
        AvgInRowFunction,
        avgImpl
    )
    registry.registerFunctionImpl(
        MaxInRowFunction,
        maxImpl
    )
    registry.registerFunctionImpl(
        MinInRowFunction,
        minImpl
    )
}
