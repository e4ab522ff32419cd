/*
 * Sends the request body as an HTTP POST on a new thread and reports the code and msg headers,
 * plus the response bytes, through NetCallback. The returned Cancelable disconnects that
 * connection.
 */
package com.ralreza.prototype.network

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

fun interface Cancelable {
    fun cancel()
}

interface NetCallback {
    fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?)

    fun onFailure(e: Exception?)
}

interface NetModel {
    fun request(path: String, data: ByteArray?, callback: NetCallback): Cancelable
}

// Code and msg come as headers.
class HttpNetModel : NetModel {
    private val url = System.getProperty("hongbao.server", "http://localhost:8080/")

    override fun request(path: String, data: ByteArray?, callback: NetCallback): Cancelable {
        val c = URL(url + path).openConnection() as HttpURLConnection
        thread {
            try {
                c.doOutput = true
                c.outputStream.use { it.write(data ?: ByteArray(0)) }
                val body = c.inputStream.readBytes()
                // This runs on the worker thread. A missing code header throws here and reaches
                // onFailure, and cacheKey is always null.
                callback.onSuccess(c.getHeaderField("code").toInt(), c.getHeaderField("msg"), body, null)
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }
        return Cancelable(c::disconnect)
    }
}
