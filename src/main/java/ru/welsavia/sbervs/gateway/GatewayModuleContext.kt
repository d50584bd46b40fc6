package ru.welsavia.sbervs.gateway

import org.koin.dsl.context.Context

/**
 * Registers every application-wide gateway as a singleton, mostly through its provider or factory.
 * FiltersGateway and AudioGateway are registered under their interfaces, which is what callers
 * look up. VideoGateway is not here: it lives in the "video_screen" context of PlayerModule.
 */
internal object GatewayModuleContext : (Context) -> Unit {
    override fun invoke(context: Context) = with(context) {
        provide(definition = AuthGatewayProvider(context))
        provide(definition = UserGatewayFactory(context))
        provide(definition = MaterialsGatewayProvider(context))
        provide<FiltersGateway>(definition = FiltersGatewayProvider)
        provide<AudioGateway>(definition = AudioGatewayFactory(context))
        provide(definition = StatementsGatewayFactory(context))
        provide(definition = CategoriesGatewayProvider(context))
        provide(definition = ProjectsGatewayProvider(context))
        provide(definition = CheckRootGatewayProvider(context))
        provide(definition = LocationGatewayProvider(context))
        provide(definition = NetworkStateGatewayProvider(context))
        provide(definition = ProgramStreamsGatewayFactory(context))
        provide(definition = ProgressGatewayProvider(context))
        provide(definition = SendFeedbackGatewayProvider(context))
        provide { DownloadsGateway(get(), get(), get(), get(), get(), get(), get(), get()) }
        provide { ExceptionLoggerGateway() }
        provide { FeedbackGateway(get("feedback_pref")) }
        provide { SpeedGateway(get("default_prefs")) }
    }
}
