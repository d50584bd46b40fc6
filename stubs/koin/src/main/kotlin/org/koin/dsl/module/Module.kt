// Stand-in for Koin 0.x (org.koin.dsl.module.Module): only the members this app calls.
package org.koin.dsl.module

import org.koin.KoinContext
import org.koin.dsl.context.Context

abstract class Module {
    lateinit var koinContext: KoinContext

    abstract fun context(): Context

    fun applicationContext(init: Context.() -> Unit): Context = Context("ROOT", koinContext).apply(init)
}
