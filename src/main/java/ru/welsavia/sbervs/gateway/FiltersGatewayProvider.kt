/*
 * Singleton factory that creates a dependency-free FiltersGatewayImpl on every invocation.
 */
package ru.welsavia.sbervs.gateway


internal object FiltersGatewayProvider : Function0<FiltersGatewayImpl> {

    override fun invoke(): FiltersGatewayImpl = FiltersGatewayImpl()

}
