package ru.welsavia.sbervs.gateway

import kotlin.jvm.functions.Function0

/**
 * Needs no context, so a stateless object suffices; each call builds a new instance.
 */
internal object FiltersGatewayProvider : Function0<FiltersGatewayImpl> {

    override fun invoke(): FiltersGatewayImpl = FiltersGatewayImpl()

}
