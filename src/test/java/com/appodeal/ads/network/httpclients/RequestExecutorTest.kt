/*
 * Checks a request call against a throwaway HTTP server on the loopback interface. serveOnce
 * starts a thread that accepts one connection, stores the request line in requestLine, answers,
 * then watches whether the client hangs up. The tests call execute on the returned URL and
 * afterwards read requestLine or wait on the closed future. One test covers a 200 answer; the
 * other covers a 500 answer that must throw IOException yet still close the connection.
 */
package com.appodeal.ads.network.httpclients

import com.teltevik.world.AppTest
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RequestExecutorTest : AppTest() {

    private var requestLine = ""

    /**
     * A one-request server on 127.0.0.1: answers with the status and body (connection kept alive),
     * then completes with whether the client closed the connection within 3 s.
     */
    private fun serveOnce(status: String, body: String): Pair<String, CompletableFuture<Boolean>> {
        // Port 0 takes any free port and a backlog of 1 is enough for the single client; localPort
        // then goes into the returned URL.
        val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val closed = CompletableFuture<Boolean>()
        thread {
            listener.use { it.accept() }.use { socket ->
                socket.soTimeout = 3000
                val input = socket.getInputStream().bufferedReader()
                requestLine = input.readLine()
                // Skips the remaining headers, up to the blank line that ends them or the end of
                // the stream.
                while (!input.readLine().isNullOrEmpty()) Unit
                socket.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
                // A read of -1 means the client closed its side; if no byte arrives within the 3 s
                // read timeout, the connection counts as still open.
                closed.complete(try { input.read() == -1 } catch (e: SocketTimeoutException) { false })
            }
        }
        return "http://127.0.0.1:${listener.localPort}/ads" to closed
    }

    @Test
    fun executeGetsTheBody() {
        assertEquals("ad", execute(c(serveOnce("200 OK", "ad").first)))
        assertEquals("GET /ads HTTP/1.1", requestLine)
    }

    @Test
    fun failedRequestPropagatesItsErrorAndStillDisconnects() {
        val (url, closed) = serveOnce("500 Oops", "error")
        assertThrows(IOException::class.java) { execute(c(url)) }
        assertEquals(true, closed.get(5, TimeUnit.SECONDS))
    }
}
