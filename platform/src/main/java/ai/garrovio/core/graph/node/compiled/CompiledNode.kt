package ai.garrovio.core.graph.node.compiled

/** A node of a compiled flow graph: its settings checked, typed and resolved against its inputs. */
interface CompiledNode
