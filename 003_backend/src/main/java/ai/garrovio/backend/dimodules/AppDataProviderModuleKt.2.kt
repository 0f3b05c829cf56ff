package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryClient
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryProvider
import ai.garrovio.backend.repositories.groups.GroupsRepositoryClient
import ai.garrovio.backend.repositories.groups.GroupsRepositoryProvider
import ai.garrovio.backend.repositories.groups.GroupsRepositoryStub
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryClient
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryLocal
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryProvider
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryClient
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryFS
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryProvider
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryClient
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryFS
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryProvider
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryClient
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryFS
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryProvider
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

private fun bindRepositoryProvidersLambda11(singleton: NoArgBindingDI<*>): UserFunctionsRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val fs = singleton.instance<UserFunctionsRepositoryFS>()
	return UserFunctionsRepositoryProvider(sentinel, fs, singleton.instance<UserFunctionsRepositoryClient>())
}

private fun bindRepositoryProvidersLambda12(singleton: NoArgBindingDI<*>): FlowJobsRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val fs = singleton.instance<FlowJobsRepositoryFS>()
	return FlowJobsRepositoryProvider(sentinel, fs, singleton.instance<FlowJobsRepositoryClient>())
}

private fun bindRepositoryProvidersLambda13(singleton: NoArgBindingDI<*>): NodeTableViewRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val fs = singleton.instance<NodeTableViewRepositoryFS>()
	return NodeTableViewRepositoryProvider(sentinel, fs, singleton.instance<NodeTableViewRepositoryClient>())
}

private fun bindRepositoryProvidersLambda14(singleton: NoArgBindingDI<*>): UserTablesRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val fs = singleton.instance<UserTablesRepositoryFS>()
	return UserTablesRepositoryProvider(sentinel, fs, singleton.instance<UserTablesRepositoryClient>())
}

private fun bindRepositoryProvidersLambda15(singleton: NoArgBindingDI<*>): GroupsRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val stub = singleton.instance<GroupsRepositoryStub>()
	return GroupsRepositoryProvider(sentinel, stub, singleton.instance<GroupsRepositoryClient>())
}

private fun bindRepositoryProvidersLambda16(singleton: NoArgBindingDI<*>): TeamsRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val local = singleton.instance<TeamsRepositoryLocal>()
	return TeamsRepositoryProvider(sentinel, local, singleton.instance<TeamsRepositoryClient>())
}
