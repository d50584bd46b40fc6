// Stand-in for Koin 0.x (org.koin.android.ext.android): only the members this app calls.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import org.koin.KoinContext
import org.koin.android.module.AndroidModule
import org.koin.core.bean.BeanDefinition
import org.koin.core.bean.BeanRegistry
import org.koin.core.instance.InstanceFactory
import org.koin.core.property.PropertyRegistry
import org.koin.dsl.context.Context
import org.koin.standalone.StandAloneContext

/** Builds the container from [modules], with [application] as the android.content.Context bean. */
fun Application.startAndroidContext(application: Application, modules: List<AndroidModule>): KoinContext {
    val koin = KoinContext(BeanRegistry(), PropertyRegistry(), InstanceFactory())
    koin.beanRegistry.declare(BeanDefinition("", android.content.Context::class) { application }, listOf("ROOT"))
    fun load(context: Context, outer: List<String>) {
        val names = outer + context.name
        context.definitions.forEach { koin.beanRegistry.declare(it, names) }
        context.subContexts.forEach { load(it, names) }
    }
    modules.forEach { module ->
        module.koinContext = koin
        module.context = application
        load(module.context(), emptyList())
    }
    StandAloneContext.koinContext = koin
    return koin
}

inline fun <reified T : Any> ComponentCallbacks.inject(name: String = ""): Lazy<T> =
    lazy { StandAloneContext.koinContext.get<T>(name) }
