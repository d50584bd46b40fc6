// Stand-in for Koin 0.x (org.koin.standalone): only the members this app calls.
package org.koin.standalone

import org.koin.KoinContext

object StandAloneContext {
    lateinit var koinContext: KoinContext
}

fun getKoin(): KoinContext = StandAloneContext.koinContext

fun releaseContext(name: String) = getKoin().release(name)

inline fun <reified T : Any> get(name: String = ""): T = getKoin().get(name)

inline fun <reified T : Any> inject(name: String = ""): Lazy<T> = lazy { get<T>(name) }
