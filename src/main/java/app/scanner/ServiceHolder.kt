/*
 * Holds one ApiService, created by ServiceFactory when a ServiceHolder is constructed.
 */
package app.scanner

import app.api.ApiService
import app.api.ServiceFactory

class ServiceHolder {
    private val service: ApiService = ServiceFactory.create(ApiService::class.java)

}
