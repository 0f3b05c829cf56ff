/*
 * Captures Set<Pair<ConnectorType, ExpressionCompiler>> as a runtime supertype argument, so Kodein
 * keys on the full parameterized type, not erased Set.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.types.connectors.ConnectorType

import kotlin.Pair

import org.kodein.type.TypeReference

class DbModuleDbModuleLambdaInlinedInstanceDefaultClosure0x4x1 : TypeReference<Set<Pair<ConnectorType, ExpressionCompiler>>>()
