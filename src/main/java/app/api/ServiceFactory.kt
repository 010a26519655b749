/*
 * Service objects come from java.lang.reflect.Proxy. equals and hashCode go by proxy identity,
 * toString gives the interface's simple name, and every other method throws
 * UnsupportedOperationException naming that method.
 */
package app.api

import java.lang.reflect.Proxy

object ServiceFactory {
    /**
     * Builds an implementation of the [service] interface. Only the methods of Object are answered:
     * the services declare no calls yet.
     */
    fun <T> create(service: Class<T>): T = service.cast(
        Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> service.simpleName
                else -> throw UnsupportedOperationException(method.name)
            }
        }
    )
}
