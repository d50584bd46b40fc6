/*
 * Generic IN-to-OUT converter, with an extension that applies one to its receiver.
 */
package ru.welsavia.sbervs.domain

interface Crutch<IN, OUT> {
    fun executeCrutch(value: IN): OUT
}

fun <T, OUT> T.applyCrutch(crutch: Crutch<T, OUT>): OUT {
    return crutch.executeCrutch(this)
}
