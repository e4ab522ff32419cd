/*
 * Exception that carries an integer code alongside its optional message.
 */
package com.ralreza.prototype.exception

class ResponseException(val code: Int, msg: String?) : Exception(msg)
