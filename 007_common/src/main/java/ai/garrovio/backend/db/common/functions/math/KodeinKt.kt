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

fun MathCommonImpls.register(
    registry: HashSet<FunctionImpl>
) {
    registerFunctionImpl(
        registry,
        RoundFunction,
        roundImpl
    )
    registerFunctionImpl(
        registry,
        RoundUpFunction,
        roundUpImpl
    )
    registerFunctionImpl(
        registry,
        RoundDownFunction,
        roundDownImpl
    )
    registerFunctionImpl(
        registry,
        FloorFunction,
        floorImpl
    )
    registerFunctionImpl(
        registry,
        CeilingFunction,
        ceilingImpl
    )
    registerFunctionImpl(
        registry,
        AbsFunction,
        absImpl
    )
    registerFunctionImpl(
        registry,
        ModuleFunction,
        moduleImpl
    )
    registerFunctionImpl(
        registry,
        IsEvenFunction,
        isEvenImpl
    )

    registerFunctionImpl(
        registry,
        IsOddFunction,
        isOddImpl
    )

    registerFunctionImpl(
        registry,
        SignFunction,
        signImpl
    )

    registerFunctionImpl(
        registry,
        PowerFunction,
        powerImpl
    )
    registerFunctionImpl(
        registry,
        SqrtFunction,
        sqrtImpl
    )
    registerFunctionImpl(
        registry,
        LnFunction,
        lnImpl
    )
    registerFunctionImpl(
        registry,
        LogFunction,
        logImpl
    )
    registerFunctionImpl(
        registry,
        Log10Function,
        log10Impl
    )
    registerFunctionImpl(
        registry,
        QuotientFunction,
        quotientImpl
    )

    registerFunctionImpl(
        registry,
        RandomFunction,
        randomImpl
    )

    registerFunctionImpl(
        registry,
        ExpFunction,
        expImpl
    )
    registerFunctionImpl(
        registry,
        PiFunction,
        piImpl
    )

    registerFunctionImpl(
        registry,
        SinFunction,
        sinImpl
    )

    registerFunctionImpl(
        registry,
        CosFunction,
        cosImpl
    )

    registerFunctionImpl(
        registry,
        TanFunction,
        tanImpl
    )
    registerFunctionImpl(
        registry,
        CotFunction,
        cotImpl
    )

    registerFunctionImpl(
        registry,
        AsinFunction,
        asinImpl
    )

    registerFunctionImpl(
        registry,
        AcosFunction,
        acosImpl
    )

    registerFunctionImpl(
        registry,
        AtanFunction,
        atanImpl
    )

    registerFunctionImpl(
        registry,
        Atan2Function,
        atan2Impl
    )
    registerFunctionImpl(
        registry,
        RadiansFunction,
        radiansImpl
    )
    registerFunctionImpl(
        registry,
        DegreesFunction,
        degreesImpl
    )
    registerFunctionImpl(
        registry,
        AvgInRowFunction,
        avgImpl
    )
    registerFunctionImpl(
        registry,
        MaxInRowFunction,
        maxImpl
    )
    registerFunctionImpl(
        registry,
        MinInRowFunction,
        minImpl
    )
}
