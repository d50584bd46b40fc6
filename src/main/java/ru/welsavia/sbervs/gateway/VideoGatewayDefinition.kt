package ru.welsavia.sbervs.gateway

import org.koin.core.bean.BeanDefinition
import org.koin.dsl.context.Context

import ru.welsavia.sbervs.player.Player

internal object VideoGatewayDefinition : (Context) -> Unit {
    override fun invoke(context: Context) {
        // The Player lookup is deferred until Koin creates the bean and needs a definition named
        // "player_video".
        val gateway = { VideoGateway(context.get<Player>("player_video")) }
        // Singleton bean with an empty name, registered directly in the context's definitions
        val definition = BeanDefinition("", VideoGateway::class, true, definition = gateway)
        context.definitions.add(definition)
    }
}
