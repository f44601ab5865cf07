// Part of the stand-in server (see StubServer.kt): GET /v1/config.
package io.daltadex.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

/** `GET /v1/config`: конфигурация из [file], ETag по её содержимому, 304 при совпадении If-None-Match. */
internal class ConfigEndpoint(private val file: File) : HttpHandler {

    override fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/v1/config") return exchange.reply(404)
        if (exchange.requestMethod != "GET") return exchange.reply(405)
        if (!file.isFile) return exchange.reply(404)
        val body = file.readBytes()
        val etag = "\"${sha256Hex(body).take(32)}\""
        exchange.responseHeaders.set("ETag", etag)
        // If-None-Match may list several tags, or "*".
        val tags = exchange.requestHeaders.getFirst("If-None-Match")?.split(',')?.map { it.trim() }.orEmpty()
        if (etag in tags || "*" in tags) return exchange.reply(304)
        exchange.reply(200, body)
    }
}
