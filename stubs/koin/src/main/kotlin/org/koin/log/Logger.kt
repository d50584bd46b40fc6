// Stand-in for Koin 0.x (org.koin.log.Logger): only the members this app calls.
package org.koin.log

fun interface Logger {
    fun log(msg: String)
}
