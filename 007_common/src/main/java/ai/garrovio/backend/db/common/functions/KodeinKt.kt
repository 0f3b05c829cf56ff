/*
 * Wires function implementations for dependency injection. registerFunctionImpl adds an
 * implementation, keyed by its declaration's name, to a set, and the module builds one
 * FunctionImplTable from that set and the FunctionTable.
 */
package ai.garrovio.backend.db.common.functions

import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.FunctionTable
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

public fun HashSet<FunctionImpl>.registerFunctionImpl(
    functionDeclaration: FunctionDeclaration,
    functionImpl: FunctionImplBase
) {
    add(FunctionImpl(functionDeclaration.name, functionImpl))
}

public val functionsImplModule: DI.Module = DI.Module(name = "functionsImpl") {
    // A singleton binding, so the container builds this table once, from the Set<FunctionImpl> and
    // FunctionTable it holds when the table is first requested.
    bind<FunctionImplTable>() with singleton {
        FunctionImplTable(
            instance<Set<FunctionImpl>>(),
            instance<FunctionTable>()
        )
    }
}
