package io.selrator.core.network

/**
 * The back end answered with a status outside 2xx.
 */
class NetworkException(val statusCode: Int, message: String) : Exception(message)
