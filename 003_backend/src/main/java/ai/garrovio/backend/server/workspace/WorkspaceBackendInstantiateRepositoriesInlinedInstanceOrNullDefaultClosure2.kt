@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS

import org.kodein.type.TypeReference

/**
 * A convenience type reference class for a JobRunsRepositoryFS
 */
public class WorkspaceBackendInstantiateRepositoriesInlinedInstanceOrNullDefaultClosure2 : TypeReference<JobRunsRepositoryFS>()
