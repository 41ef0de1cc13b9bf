// Stands in for the app's backend (ApiFactory's api.dialer-backend.example), which can't be had here.
// It answers the app's own requests (dataprovider/network/*Api.kt) from what it keeps in memory:
// users (guid -> sign-in uid as password), balances, used purchase tokens, feedback and push tokens.
// Listens on 127.0.0.1 only. New users start with no credits. Google's purchase signature check
// can't be had here, so in_app.php refuses every purchase unless acceptPurchases is set, which only
// test code does (nothing in the app, the start command or main() sets it).
package backend

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

// Settings
const val PRICE_LIST_VERSION = 3
const val LOWEST_APP_VERSION = "1.0"
const val STARTING_CREDITS = 0
val WHEEL_VALUES = listOf(0, 5, 10, 20, 50, 100)
const val MIN_DURATION = 10
const val RINGING_DISCONNECT = 60
val PRODUCT_CREDITS = mapOf("credits_100" to 100, "credits_250" to 250, "credits_500" to 500)

/** The sign-in stand-in's id tokens are this prefix followed by the user's uid. */
const val ID_TOKEN_PREFIX = "stub-id-token."

class BackendServer(port: Int = 0) {

    class User(var password: String, var credits: Int, var language: String, var deviceInfo: String) {
        val feedback = mutableListOf<Pair<Int, String>>()
        var pushToken: String? = null
    }

    private data class Rate(val id: Int, val a: String, val r: String)

    /** Starts as LOWEST_APP_VERSION; a test may raise it to see the force update. */
    var lowestAppVersion = LOWEST_APP_VERSION
    /** Off: every purchase is refused, as its signature can't be verified. Only tests turn it on. */
    var acceptPurchases = false
    private val gson = Gson()
    /** What the server keeps, readable by tests and tries. */
    val users = HashMap<String, User>()
    private val usedPurchaseTokens = HashSet<String>()
    private val priceList: List<Rate> = loadPriceList()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { handle(it) }
    }

    fun start(): BackendServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val form = if (ex.requestMethod == "POST") parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        val auth = ex.requestHeaders.getFirst("Authorization")
        val answer = when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /pricelist.php" -> pricelist(form)
            "POST /version.php" -> version(form)
            "POST /register.php" -> register(form)
            "GET /login.php" -> login(auth)
            "POST /feedback.php" -> feedback(auth, form)
            "POST /token.php" -> token(auth, form)
            "POST /in_app.php" -> inApp(auth, form)
            else -> null
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1)
        } else {
            val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    private fun pricelist(form: Map<String, String>): Map<String, Any> {
        val clientVersion = form["version"]?.toIntOrNull() ?: 0
        return if (clientVersion < PRICE_LIST_VERSION) ok("version" to PRICE_LIST_VERSION, "pricelist" to priceList)
        else ok("version" to PRICE_LIST_VERSION)
    }

    private fun version(form: Map<String, String>): Map<String, Any> {
        val appVersion = form["version"] ?: return error("missing version")
        return if (compareVersions(appVersion, lowestAppVersion) < 0) error("app version $appVersion is no longer supported")
        else ok()
    }

    private fun register(form: Map<String, String>): Map<String, Any> {
        val missing = listOf("guid", "token", "language", "deviceinfo").filter { form[it].isNullOrEmpty() }
        if (missing.isNotEmpty()) return error("missing ${missing.joinToString()}")
        val token = form.getValue("token")
        val uid = token.removePrefix(ID_TOKEN_PREFIX)
        if (!token.startsWith(ID_TOKEN_PREFIX) || uid.isEmpty()) return error("unreadable token")
        val guid = form.getValue("guid")
        val user = users[guid]
        if (user == null) {
            users[guid] = User(uid, STARTING_CREDITS, form.getValue("language"), form.getValue("deviceinfo"))
        } else {
            // Registering again replaces the password and device data but keeps the balance.
            user.password = uid
            user.language = form.getValue("language")
            user.deviceInfo = form.getValue("deviceinfo")
        }
        return ok()
    }

    private fun login(auth: String?): Map<String, Any> {
        val user = userFor(auth) ?: return error("unknown user or wrong password")
        return ok(
            "credits" to user.credits.toString(),
            "wheel" to WHEEL_VALUES,
            "min_duration" to MIN_DURATION.toString(),
            "ringing_disconnect" to RINGING_DISCONNECT.toString()
        )
    }

    private fun feedback(auth: String?, form: Map<String, String>): Map<String, Any> {
        val user = userFor(auth) ?: return error("unknown user or wrong password")
        val rating = form["rating"]?.toIntOrNull() ?: return error("missing rating")
        user.feedback.add(rating to (form["description"] ?: ""))
        return ok()
    }

    private fun token(auth: String?, form: Map<String, String>): Map<String, Any> {
        val user = userFor(auth) ?: return error("unknown user or wrong password")
        val token = form["token"]
        if (token.isNullOrEmpty()) return error("missing token")
        user.pushToken = token
        return ok()
    }

    private fun inApp(auth: String?, form: Map<String, String>): Map<String, Any> {
        val user = userFor(auth) ?: return error("unknown user or wrong password")
        if (!acceptPurchases) return error("purchase signature can't be verified")
        val purchase = try {
            JsonParser.parseString(form["json"] ?: "").asJsonObject
        } catch (e: Exception) {
            return error("bad purchase json")
        }
        val productId = purchase.get("productId")?.takeIf { it.isJsonPrimitive }?.asString
        val purchaseToken = purchase.get("purchaseToken")?.takeIf { it.isJsonPrimitive }?.asString
        if (productId == null || purchaseToken.isNullOrEmpty()) return error("bad purchase json")
        val credits = PRODUCT_CREDITS[productId] ?: return error("unknown product $productId")
        if (!usedPurchaseTokens.add(purchaseToken)) return error("purchase token already used")
        user.credits += credits
        return ok("credits" to user.credits, "credits_added" to credits)
    }

    /** The user named in a "Basic base64(user:password)" header, when the password matches. */
    private fun userFor(auth: String?): User? {
        if (auth == null || !auth.startsWith("Basic ")) return null
        val credentials = try {
            String(Base64.getDecoder().decode(auth.removePrefix("Basic ").trim()), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val name = credentials.substringBefore(':')
        val password = credentials.substringAfter(':', "")
        return users[name]?.takeIf { it.password == password }
    }

    private fun ok(vararg fields: Pair<String, Any>): Map<String, Any> = linkedMapOf<String, Any>("response" to "OK") + fields

    private fun error(message: String): Map<String, Any> = linkedMapOf("response" to "ERROR", "error" to message)

    private fun parseForm(body: String): Map<String, String> =
        body.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        /** Compares dotted versions numerically part by part, e.g. "1.0" < "1.2" < "1.10". */
        private fun compareVersions(a: String, b: String): Int {
            val pa = a.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            val pb = b.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        private fun loadPriceList(): List<Rate> {
            val stream = BackendServer::class.java.getResourceAsStream("/backend/pricelist.csv")
                ?: throw IllegalStateException("resource /backend/pricelist.csv not on the class path")
            return stream.bufferedReader().readLines().drop(1).filter { it.isNotBlank() }.map { line ->
                val (id, areaCode, rate) = line.split(',').map { it.trim() }
                Rate(id.toInt(), areaCode, rate)
            }
        }
    }
}

fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: 8089).start()
    println(server.baseUrl)
}
