/*
 * Registers the domain interactors with the Koin container and then declares the nested
 * video_screen context from ProgressInteractorsDefinition. Most creation functions come from
 * helper functions or classes that are handed the receiver. Three are written inline and resolve
 * their gateways by hand through receiver.koinContext. Those inline functions all share the
 * context's resolutionStack. Before each lookup they check the stack for the class, push it,
 * retrieve the instance, pop, and confirm that the popped head is the class they pushed. Each
 * definition is stored in receiver.definitions in the order the blocks appear.
 */
package ru.welsavia.sbervs.domain

import kotlin.reflect.KClass

import org.koin.Koin
import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException

import ru.welsavia.sbervs.domain.auth.LogoutInteractor
import ru.welsavia.sbervs.domain.downloads.GetAudioBookSourceUrlsInteractor
import ru.welsavia.sbervs.domain.downloads.GetBookSourceUrlInteractor
import ru.welsavia.sbervs.domain.downloads.GetSavedMaterialsInteractor
import ru.welsavia.sbervs.domain.downloads.GetVideoSourceUrlInteractor
import ru.welsavia.sbervs.domain.feedback.IsFeedbackRequiredInteractor
import ru.welsavia.sbervs.domain.filter.CheckTempFiltersConfirmedInteractor
import ru.welsavia.sbervs.domain.filter.ConfirmFilterInteractor
import ru.welsavia.sbervs.domain.filter.GetFilterCategoriesInteractor
import ru.welsavia.sbervs.domain.filter.GetFilterProjectsInteractor
import ru.welsavia.sbervs.domain.material.AddRecentMaterialInteractor
import ru.welsavia.sbervs.domain.material.GetFilteredMaterialsInteractor
import ru.welsavia.sbervs.domain.material.GetMaterialWithRefreshingInteractor
import ru.welsavia.sbervs.domain.material.GetRecentMaterialsInteractor
import ru.welsavia.sbervs.domain.material.GetSelectionMaterialsInteractor
import ru.welsavia.sbervs.domain.profile.GetUserDataInteractor
import ru.welsavia.sbervs.domain.program.AddProgramUrlInteractor
import ru.welsavia.sbervs.domain.program.ProgramStreamsInteractor
import ru.welsavia.sbervs.domain.progress.GetAudioSpeedInteractor
import ru.welsavia.sbervs.domain.progress.GetAudioWithProgressInteractor
import ru.welsavia.sbervs.domain.progress.GetMaterialWithProgressInteractor
import ru.welsavia.sbervs.domain.progress.GetVideoSpeedInteractor
import ru.welsavia.sbervs.domain.progress.SaveAudioProgressInteractor
import ru.welsavia.sbervs.domain.progress.SaveAudioSpeedInteractor
import ru.welsavia.sbervs.domain.progress.SaveVideoSpeedInteractor
import ru.welsavia.sbervs.gateway.AuthGateway
import ru.welsavia.sbervs.gateway.FiltersGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway

// Registers every interactor as a non-singleton (factory) bean definition.
internal object InteractorModuleContext : Function1<Context, Unit> {
    /**
     * Adds one factory definition per interactor to receiver.definitions, then declares a nested
     * context. Each run block builds the creation function first and the BeanDefinition second,
     * because the definition holds that function. No interactor is created here. The functions run
     * only when Koin later resolves the type.
     */
    override fun invoke(receiver: Context) {
        // Each block is its own run scope, so the names function and definition can be reused in
        // every block without clashing.
        run {
            var function = getMaterialWithProgressInteractorDefinition(receiver)
            // The false flag makes each request build a new GetMaterialWithProgressInteractor.
            // Changing it to true would make every caller share one instance.
            var definition = BeanDefinition("",
                    GetMaterialWithProgressInteractor::class,
                    false,
                    definition = function)
            // Only the definition is stored here. Nothing named by
            // getMaterialWithProgressInteractorDefinition's result is built until a lookup of
            // GetMaterialWithProgressInteractor reaches it.
            receiver.definitions.add(definition)
        }

        run {
            var function = GetAudioWithProgressInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    GetAudioWithProgressInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = SaveAudioProgressInteractorDefinition(receiver)
            var definition = BeanDefinition("",
                    SaveAudioProgressInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = GetFilterProjectsInteractorDefinition(receiver)
            var definition = BeanDefinition("",
                    GetFilterProjectsInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = ConfirmFilterInteractorDefinition(receiver)
            var definition = BeanDefinition("",
                    ConfirmFilterInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = GetFilterCategoriesInteractorDefinition(receiver)
            var definition = BeanDefinition("",
                    GetFilterCategoriesInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        // The lambda captures receiver rather than a KoinContext, so it reads receiver.koinContext
        // afresh on each call and not once at registration.
        run {
            // This function resolves FiltersGateway and then MaterialsGateway each time it is
            // called, not at registration. The two instances are passed positionally to the
            // constructor, so the argument order must match its parameters.
            var function: () -> GetFilteredMaterialsInteractor = {
                var koinContext: KoinContext = receiver.koinContext
                var filtersClazz: KClass<*> = FiltersGateway::class
                Koin.logger.log("Resolving " + filtersClazz)
                if(koinContext.resolutionStack.contains(filtersClazz)) {
                    // This branch is reached only when FiltersGateway is already on the stack,
                    // meaning that resolving it has led back to itself. The stack is logged before
                    // failing, so the chain of classes under resolution is visible.
                    Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
                    // The throw comes before the push, so this function leaves the stack exactly
                    // as it found it for the outer resolution to unwind.
                    throw DependencyResolutionException(
                            "Cyclic dependency for " + filtersClazz)
                }
                koinContext.resolutionStack.add(filtersClazz)
                var filtersDefinition = koinContext.beanRegistry.searchAll(FiltersGateway::class)
                var filtersInstance = koinContext.instanceFactory.retrieveInstance<Any>(filtersDefinition)
                Koin.logger.log("Got instance  " + filtersInstance)
                var filtersHead = koinContext.resolutionStack.pop()
                if (filtersHead != filtersClazz) {
                    // A different head means the stack is out of balance. It is emptied so stale
                    // entries cannot raise false cycle errors on later lookups, and then this
                    // lookup fails.
                    koinContext.resolutionStack.clear()
                    // The message names both classes. For example, if retrieval left some class X
                    // on top, it reads "Calling HEAD was X but must be" followed by
                    // FiltersGateway.
                    throw IllegalStateException("Calling HEAD was " + filtersHead + " but must be " + filtersClazz)
                }
                var filtersGateway = filtersInstance as FiltersGateway
                var materialsClazz: KClass<*> = MaterialsGateway::class
                Koin.logger.log("Resolving " + materialsClazz)
                if(koinContext.resolutionStack.contains(materialsClazz)) {
                    // The MaterialsGateway check runs only after FiltersGateway has been popped
                    // cleanly. It is therefore compared against the stack as it stood when this
                    // function began.
                    Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
                    // If this throws, the FiltersGateway instance already retrieved is dropped and
                    // no interactor is built.
                    throw DependencyResolutionException(
                            "Cyclic dependency for " + materialsClazz)
                }
                koinContext.resolutionStack.add(materialsClazz)
                var materialsDefinition = koinContext.beanRegistry.searchAll(MaterialsGateway::class)
                var materialsInstance = koinContext.instanceFactory.retrieveInstance<Any>(materialsDefinition)
                Koin.logger.log("Got instance  " + materialsInstance)
                var materialsHead = koinContext.resolutionStack.pop()
                if (materialsHead != materialsClazz) {
                    // As in the FiltersGateway branch, the whole stack is emptied before the
                    // IllegalStateException, including any entries pushed by outer resolutions.
                    koinContext.resolutionStack.clear()
                    throw IllegalStateException("Calling HEAD was " + materialsHead + " but must be " + materialsClazz)
                }
                var materialsGateway = materialsInstance as MaterialsGateway
                GetFilteredMaterialsInteractor(filtersGateway, materialsGateway)
            }
            // Each lookup of GetFilteredMaterialsInteractor runs the lambda above again. Both
            // gateway lookups, with their log lines, happen on every request.
            var definition = BeanDefinition("",
                    GetFilteredMaterialsInteractor::class,
                    false,
                    definition = function)
            // The gateway definitions need not be registered before this one, because they are
            // looked up only when the lambda runs.
            receiver.definitions.add(definition)
        }

        // The instance is retrieved as Any and then cast. A bean registered for FiltersGateway
        // that is of another type fails with ClassCastException at request time, not at
        // registration.
        run {
            // This uses the same push, retrieve, pop and verify sequence, with FiltersGateway as
            // the only dependency.
            var function: () -> CheckTempFiltersConfirmedInteractor = {
                var koinContext: KoinContext = receiver.koinContext
                var clazz: KClass<*> = FiltersGateway::class
                Koin.logger.log("Resolving " + clazz)
                if(koinContext.resolutionStack.contains(clazz)) {
                    // The check comes before the push, so finding FiltersGateway means an outer
                    // lookup of it is still in progress. That happens, for example, if building
                    // FiltersGateway itself asks for CheckTempFiltersConfirmedInteractor.
                    Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
                    throw DependencyResolutionException(
                            "Cyclic dependency for " + clazz)
                }
                koinContext.resolutionStack.add(clazz)
                var beanDefinition = koinContext.beanRegistry.searchAll(FiltersGateway::class)
                var element = koinContext.instanceFactory.retrieveInstance<Any>(beanDefinition)
                Koin.logger.log("Got instance  " + element)
                var head = koinContext.resolutionStack.pop()
                if (head != clazz) {
                    koinContext.resolutionStack.clear()
                    // This is an IllegalStateException, not a DependencyResolutionException, so a
                    // catch written only for the cycle error does not intercept it.
                    throw IllegalStateException("Calling HEAD was " + head + " but must be " + clazz)
                }
                var instance = element as FiltersGateway
                CheckTempFiltersConfirmedInteractor(instance)
            }
            // The false flag makes each request build a new CheckTempFiltersConfirmedInteractor
            // that wraps whatever FiltersGateway resolves to at that moment.
            var definition = BeanDefinition("",
                    CheckTempFiltersConfirmedInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        // GetUrlWithAuthExtraHeadersInteractor has no import, so the name resolves from this
        // file's own package.
        run {
            // This uses the same resolution sequence, with AuthGateway as the only dependency.
            var function: () -> GetUrlWithAuthExtraHeadersInteractor = {
                var koinContext: KoinContext = receiver.koinContext
                var clazz: KClass<*> = AuthGateway::class
                Koin.logger.log("Resolving " + clazz)
                if(koinContext.resolutionStack.contains(clazz)) {
                    // A cycle through AuthGateway stops here with the current stack logged. An
                    // example is AuthGateway needing GetUrlWithAuthExtraHeadersInteractor while it
                    // is being built.
                    Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
                    throw DependencyResolutionException(
                            "Cyclic dependency for " + clazz)
                }
                koinContext.resolutionStack.add(clazz)
                var beanDefinition = koinContext.beanRegistry.searchAll(AuthGateway::class)
                var element = koinContext.instanceFactory.retrieveInstance<Any>(beanDefinition)
                Koin.logger.log("Got instance  " + element)
                var head = koinContext.resolutionStack.pop()
                if (head != clazz) {
                    koinContext.resolutionStack.clear()
                    throw IllegalStateException("Calling HEAD was " + head + " but must be " + clazz)
                }
                var instance = element as AuthGateway
                GetUrlWithAuthExtraHeadersInteractor(instance)
            }
            // The false flag means a new GetUrlWithAuthExtraHeadersInteractor is built on every
            // request.
            var definition = BeanDefinition("",
                    GetUrlWithAuthExtraHeadersInteractor::class,
                    false,
                    definition = function)
            // From here on, every block only passes receiver to a helper and registers the
            // function it returns. None of them resolves anything inline.
            receiver.definitions.add(definition)
        }

        run {
            // The creation function comes from logoutInteractorDefinition and receives receiver, as
            // in the other blocks that delegate.
            var function = logoutInteractorDefinition(receiver)
            var definition = BeanDefinition("",
                    LogoutInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        // The single-URL book interactor and the audiobook URL interactor below are registered as
        // different classes. A lookup by one class never yields the other.
        run {
            var function = getBookSourceUrlInteractorDefinition(receiver)
            var definition = BeanDefinition("",
                    GetBookSourceUrlInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = GetRecentMaterialsInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    GetRecentMaterialsInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = GetSavedMaterialsInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    GetSavedMaterialsInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        // The video and audiobook source URL interactors are separate definitions, each matched
        // only by its own class.
        run {
            var function = GetVideoSourceUrlInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    GetVideoSourceUrlInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = GetAudioBookSourceUrlsInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    GetAudioBookSourceUrlsInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        // Saving and reading speed use four separate factory definitions, one per action and
        // medium. A screen that both reads and saves audio speed resolves two distinct objects.
        run {
            var function = SaveAudioSpeedInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    SaveAudioSpeedInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = SaveVideoSpeedInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    SaveVideoSpeedInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = GetAudioSpeedInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    GetAudioSpeedInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = GetVideoSpeedInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    GetVideoSpeedInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = GetMaterialWithRefreshingInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    GetMaterialWithRefreshingInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        // ProgramStreamsInteractor and AddProgramUrlInteractor are registered independently. As
        // factories they share no instance through this context.
        run {
            var function = ProgramStreamsInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    ProgramStreamsInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = AddProgramUrlInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    AddProgramUrlInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = IsFeedbackRequiredInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    IsFeedbackRequiredInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = GetSelectionMaterialsInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    GetSelectionMaterialsInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = AddRecentMaterialInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    AddRecentMaterialInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        run {
            var function = GetUserDataInteractorProvider(receiver)
            var definition = BeanDefinition("",
                    GetUserDataInteractor::class,
                    false,
                    definition = function)
            receiver.definitions.add(definition)
        }

        // The nested video_screen context is declared last, after every interactor definition of
        // this context has been added to receiver.definitions.
        receiver.context("video_screen", ProgressInteractorsDefinition)
    }
}
