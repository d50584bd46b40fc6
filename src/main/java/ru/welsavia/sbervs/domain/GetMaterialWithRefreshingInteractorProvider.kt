/*
 * Assembles a GetMaterialWithRefreshingInteractor from three gateways resolved in a fixed order
 * from the shared Koin context: materials, then downloads, then user. Each stage checks the
 * resolution stack for a cycle, pushes the gateway class, retrieves the instance from the bean
 * registry, pops and verifies the head, then casts. The stages are nested, so a failure at any
 * stage throws before later gateways are looked up, and no interactor is built.
 */
package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.material.GetMaterialWithRefreshingInteractor
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.UserGateway

/**
 * Called as a plain function; every invocation repeats all three lookups and returns a new
 * interactor.
 */
internal class GetMaterialWithRefreshingInteractorProvider(
    private val applicationContext: org.koin.dsl.context.Context
) : (() -> GetMaterialWithRefreshingInteractor) {

    override fun invoke(): GetMaterialWithRefreshingInteractor {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving ${MaterialsGateway::class}")
        // Worked case: if the stack is [MaterialsGateway] when invoke starts, this check fails and
        // the outermost else throws DependencyResolutionException without touching the stack.
        if (!koinContext.resolutionStack.contains(MaterialsGateway::class)) {
            koinContext.resolutionStack.add(MaterialsGateway::class)
            val materialsInstance = koinContext.instanceFactory.retrieveInstance(
                koinContext.beanRegistry.searchAll(
                    MaterialsGateway::class
                )
            )
            Koin.logger.log("Got instance  $materialsInstance")

            val materialsHead = koinContext.resolutionStack.pop()
            // A head other than MaterialsGateway means a nested lookup left an entry behind; the
            // stack is cleared so that entry cannot trigger a false cycle error in later
            // resolutions.
            if (materialsHead != MaterialsGateway::class) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $materialsHead but must be ${MaterialsGateway::class}")
            }

            // The cast throws ClassCastException if the registry returns an object of another
            // type; by then the stack is already popped.
            val materialsGateway = materialsInstance as MaterialsGateway

            Koin.logger.log("Resolving ${DownloadsGateway::class}")
            if (!koinContext.resolutionStack.contains(DownloadsGateway::class)) {
                koinContext.resolutionStack.add(DownloadsGateway::class)
                val downloadsInstance = koinContext.instanceFactory.retrieveInstance(
                    koinContext.beanRegistry.searchAll(
                        DownloadsGateway::class
                    )
                )
                Koin.logger.log("Got instance  $downloadsInstance")

                // Same balance check as for MaterialsGateway, applied after DownloadsGateway is
                // retrieved.
                val downloadsHead = koinContext.resolutionStack.pop()
                if (downloadsHead != DownloadsGateway::class) {
                    koinContext.resolutionStack.clear()
                    throw IllegalStateException("Calling HEAD was $downloadsHead but must be ${DownloadsGateway::class}")
                }

                val downloadsGateway = downloadsInstance as DownloadsGateway

                // Every stage uses the same koinContext. By this point both earlier
                // entries are popped, so the UserGateway cycle check sees only the callers'
                // entries.
                Koin.logger.log("Resolving ${UserGateway::class}")
                if (!koinContext.resolutionStack.contains(UserGateway::class)) {
                    koinContext.resolutionStack.add(UserGateway::class)
                    val userInstance = koinContext.instanceFactory.retrieveInstance(
                        koinContext.beanRegistry.searchAll(
                            UserGateway::class
                        )
                    )
                    Koin.logger.log("Got instance  $userInstance")

                    val userHead = koinContext.resolutionStack.pop()
                    if (userHead != UserGateway::class) {
                        koinContext.resolutionStack.clear()
                        throw IllegalStateException("Calling HEAD was $userHead but must be ${UserGateway::class}")
                    }

                    val userGateway = userInstance as UserGateway

                    // The arguments are positional, so their order must match the constructor:
                    // materials, downloads, user.
                    return GetMaterialWithRefreshingInteractor(
                        materialsGateway,
                        downloadsGateway,
                        userGateway
                    )
                } else {
                    // Innermost else: only the user lookup failed its cycle check, after the other
                    // two gateways were already retrieved.
                    Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
                    throw DependencyResolutionException("Cyclic dependency for ${UserGateway::class}")
                }
            } else {
                Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
                throw DependencyResolutionException("Cyclic dependency for ${DownloadsGateway::class}")
            }
        } else {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${MaterialsGateway::class}")
        }
    }
}
