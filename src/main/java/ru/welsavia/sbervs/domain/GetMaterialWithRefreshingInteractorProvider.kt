package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.material.GetMaterialWithRefreshingInteractor
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.UserGateway

/**
 * Builds a GetMaterialWithRefreshingInteractor from MaterialsGateway, DownloadsGateway and
 * UserGateway, resolved in that order to match the constructor. A failure at any stage throws
 * before later ones are tried.
 */
internal class GetMaterialWithRefreshingInteractorProvider(
    private val applicationContext: org.koin.dsl.context.Context
) : (() -> GetMaterialWithRefreshingInteractor) {

    override fun invoke(): GetMaterialWithRefreshingInteractor {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving ${MaterialsGateway::class}")
        // Every stage follows the same steps: fail if the class is already being resolved, push
        // it, retrieve, pop, then check the popped entry.
        if (!koinContext.resolutionStack.contains(MaterialsGateway::class)) {
            koinContext.resolutionStack.add(MaterialsGateway::class)
            val instance = koinContext.instanceFactory.retrieveInstance(
                koinContext.beanRegistry.searchAll(
                    MaterialsGateway::class
                )
            )
            Koin.logger.log("Got instance  $instance")

            val last = koinContext.resolutionStack.pop()
            // A mismatched top clears the shared stack, so entries belonging to outer lookups are
            // dropped as well before the exception propagates.
            if (last != MaterialsGateway::class) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $last but must be ${MaterialsGateway::class}")
            }

            val materialsGateway = instance as MaterialsGateway

            val koinContext1 = applicationContext.koinContext
            Koin.logger.log("Resolving ${DownloadsGateway::class}")
            if (!koinContext1.resolutionStack.contains(DownloadsGateway::class)) {
                koinContext1.resolutionStack.add(DownloadsGateway::class)
                val instance1 = koinContext1.instanceFactory.retrieveInstance(
                    koinContext1.beanRegistry.searchAll(
                        DownloadsGateway::class
                    )
                )
                Koin.logger.log("Got instance  $instance1")

                val last1 = koinContext1.resolutionStack.pop()
                if (last1 != DownloadsGateway::class) {
                    koinContext1.resolutionStack.clear()
                    throw IllegalStateException("Calling HEAD was $last1 but must be ${DownloadsGateway::class}")
                }

                val downloadsGateway = instance1 as DownloadsGateway

                // Each context comes from the same applicationContext. By this point both earlier
                // entries are popped, so the UserGateway cycle check sees only the callers'
                // entries.
                val koinContext2 = applicationContext.koinContext
                Koin.logger.log("Resolving ${UserGateway::class}")
                if (!koinContext2.resolutionStack.contains(UserGateway::class)) {
                    koinContext2.resolutionStack.add(UserGateway::class)
                    val instance2 = koinContext2.instanceFactory.retrieveInstance(
                        koinContext2.beanRegistry.searchAll(
                            UserGateway::class
                        )
                    )
                    Koin.logger.log("Got instance  $instance2")

                    val last2 = koinContext2.resolutionStack.pop()
                    if (last2 != UserGateway::class) {
                        koinContext2.resolutionStack.clear()
                        throw IllegalStateException("Calling HEAD was $last2 but must be ${UserGateway::class}")
                    }

                    val userGateway = instance2 as UserGateway

                    return GetMaterialWithRefreshingInteractor(
                        materialsGateway,
                        downloadsGateway,
                        userGateway
                    )
                } else {
                    // Only a cycle through UserGateway lands here. The two gateways already
                    // resolved are simply discarded.
                    Koin.logger.log("Cyclic dependency error stack : ${koinContext2.resolutionStack}")
                    throw DependencyResolutionException("Cyclic dependency for ${UserGateway::class}")
                }
            } else {
                Koin.logger.log("Cyclic dependency error stack : ${koinContext1.resolutionStack}")
                throw DependencyResolutionException("Cyclic dependency for ${DownloadsGateway::class}")
            }
        } else {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${MaterialsGateway::class}")
        }
    }
}
