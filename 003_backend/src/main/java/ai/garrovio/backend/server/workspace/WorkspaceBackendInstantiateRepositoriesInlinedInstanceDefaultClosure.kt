@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.repositories.jobrun.TableManager

import org.kodein.type.TypeReference

/**
 * A convenience type reference class for a TableManager
 */
public class WorkspaceBackendInstantiateRepositoriesInlinedInstanceDefaultClosure : TypeReference<TableManager>()
