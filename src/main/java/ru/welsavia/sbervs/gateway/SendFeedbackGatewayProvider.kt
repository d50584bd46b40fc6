/*
 * Factory function that builds a new SendFeedbackGateway from the feedback API and a UserGateway,
 * both resolved from the Koin context on each call.
 */
package ru.welsavia.sbervs.gateway

import org.koin.dsl.context.Context

import ru.welsavia.sbervs.network.FeedbackApi

internal class SendFeedbackGatewayProvider constructor(
    private val applicationContext: Context
) : () -> SendFeedbackGateway {
    override fun invoke(): SendFeedbackGateway {
        val feedbackApi = applicationContext.get<FeedbackApi>()
        // The UserGateway must itself be resolvable from this same context.
        val userGateway = applicationContext.get<UserGateway>()
        return SendFeedbackGateway(
            feedbackApi,
            userGateway
        )
    }
}
