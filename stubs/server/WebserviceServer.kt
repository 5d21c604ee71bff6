// Stands in for the app's web service server, on 127.0.0.1: it answers the app's calls from the
// accounts, brand and stores it is given, and the sessions and push tokens it keeps in memory.
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class WebserviceServer(private val brandEncoded: String, private val stores: Map<String, Long>) {
    class Account(val id: Long, val email: String, var password: String, val facebookId: Long? = null)

    val accounts = CopyOnWriteArrayList<Account>()
    val pushTokens = CopyOnWriteArrayList<String>()
    private val sessions = ConcurrentHashMap<String, Account>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val form = exchange.requestBody.reader().readText().split('&').associate {
            val pair = it.split('=', limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
            pair[0] to pair.getOrElse(1) { "" }
        }
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        val session = authorization?.let { sessions[it] }
        val (status, body) = when {
            authorization != null && session == null -> 401 to "Unknown session"
            path == listOf("login") -> open(accounts.find { it.email == form["email"] && it.password == form["password"] })
            path == listOf("login", "facebook") ->
                open(accounts.find { it.facebookId.toString() == form["facebook_id"] && it.email == form["email"] })
            path == listOf("brands", brandEncoded) -> 200 to mapOf("encoded" to brandEncoded)
            path.size == 4 && path.take(3) == listOf("brands", brandEncoded, "stores") && path[3] in stores ->
                200 to mapOf("id" to stores[path[3]])
            path.size == 3 && path[0] == "users" && path[2] == "password" -> when {
                session?.id?.toString() != path[1] -> 401 to "Unknown session"
                session.password != form["current_password"] -> 400 to "Wrong current password"
                form["new_password"] != form["re_new_password"] -> 400 to "Passwords do not match"
                else -> 200 to mapOf("id" to session.id).also { session.password = form.getValue("new_password") }
            }
            path == listOf("push-tokens") && !form["token"].isNullOrEmpty() -> 200 to mapOf("token" to form["token"]).also { pushTokens.add(form["token"]) }
            else -> 404 to "Not found"
        }
        val bytes = Gson().toJson(if (body is String) mapOf("message" to body) else body).toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun open(account: Account?): Pair<Int, Any> {
        account ?: return 401 to "Wrong email or password"
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        return 200 to mapOf("token" to token, "user_id" to account.id, "cookie" to UUID.randomUUID().toString())
    }
}
