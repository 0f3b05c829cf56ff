/*
 * Registers ResourceShareClient and ShareManager as Kodein singletons, each built once from two
 * instances the container resolves by type.
 */
package ai.garrovio.backend.dataflow.share

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

val shareManagerModule = DI.Module(name = "shareManager") {

    bind<ResourceShareClient>() with singleton {
        ResourceShareClient(instance(), instance())
    }

    bind<ShareManager>() with singleton {
        // Anyone asking for ShareManager gets this one shared ShareManagerImpl.
        ShareManagerImpl(instance(), instance())
    }

}
