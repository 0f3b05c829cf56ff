package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.dataset.DatasetsRepositoryFS
import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryFS
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.backend.repositories.flow.FlowsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryFS
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryFS
import kotlinx.io.files.Path
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

// ----------------------------------------------
// Factory method for creating backed repositories
// ----------------------------------------------

private fun <S : Any> NoArgBindingDI<S>.createFlowsRepositoryFS(): FlowsRepositoryFS {
    val path = instance<Path>("dbPath")
    val repo = FlowsRepositoryFS(path, instance(), instance(), instance())
    return repo
}

private fun <S : Any> NoArgBindingDI<S>.createUserFunctionsRepositoryFS(): UserFunctionsRepositoryFS {
    val path = instance<Path>("dbPath")
    return UserFunctionsRepositoryFS(path, instance(), instance())
}

private fun <S : Any> NoArgBindingDI<S>.createFlowJobsRepositoryFS(): FlowJobsRepositoryFS {
    val path = instance<Path>("dbPath")
    return FlowJobsRepositoryFS(path, instance(), instance(), instance<FlowsRepositoryFS>())
}

private fun <S : Any> NoArgBindingDI<S>.createNodeTableViewRepositoryFS(): NodeTableViewRepositoryFS {
    val path = instance<Path>("dbPath")
    return NodeTableViewRepositoryFS(path, instance(), instance())
}

private fun <S : Any> NoArgBindingDI<S>.createDatasetsRepositoryFS(): DatasetsRepositoryFS {
    val path = instance<Path>("dbPath")
    return DatasetsRepositoryFS(path, instance(), instance())
}

private fun <S : Any> NoArgBindingDI<S>.createDriveItemsRepositoryFS(): DriveItemsRepositoryFS {
    val path = instance<Path>("dbPath")
    return DriveItemsRepositoryFS(path, instance(), instance(), instance<FlowsRepository>())
}
