/*
 * Exposes a DesignRunCompilationManager as a GraphCompiler, so graph code can ask for compilation
 * without depending on the manager itself.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.backend.dataflow.processing.design.compilation.DesignRunCompilationManager
import ai.garrovio.graph.GraphCompiler
import ai.garrovio.graph.declared.CompiledGraph

/**
 * Adapter that bridges DesignRunCompilationManager to the GraphCompiler interface.
 */
internal class DesignRunInstanceClosure2(private val compilationManager: DesignRunCompilationManager) : GraphCompiler {
    /**
     * Holds no state, so each call goes straight to the manager.
     */
    override fun compile(): CompiledGraph = compilationManager.compileAndUpdateGraph()
}
