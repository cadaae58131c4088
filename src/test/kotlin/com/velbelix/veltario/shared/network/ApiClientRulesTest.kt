/*
 * Tests ApiClient's login, host fallback, assistant request, attendance and permission rules
 * against a JDK HttpServer on a free loopback port. Each test sets the answer's status and body
 * through reply. The handler records the last request body so the JSON the app sent can be
 * checked. Setup sets androidApplicationContext before any AuthPreferences write, then registers
 * the server both as ApiClient.host and in the veltario.hosts property that fallback reads.
 * ApiClient is used without an instance, so its host, token and currentUser outlive a test, and
 * each test sets the ones it relies on.
 */
package com.velbelix.veltario.shared.network

import com.sun.net.httpserver.HttpServer
import com.velbelix.veltario.shared.androidApplicationContext
import com.velbelix.veltario.shared.storage.AuthPreferences
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Rules of loginRequest / ApiClient.login and executeWithFallback, against canned replies from a
 * local HTTP server. Robolectric supplies the storage AuthPreferences writes to.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientRulesTest {
    private lateinit var server: HttpServer
    private lateinit var serverHost: String
    /**
     * Read by the handler on every request, so a reply call changes every answer after it.
     */
    private var status = 200
    private var body = "{}"
    /**
     * Body of the most recent request only; earlier ones are overwritten.
     */
    private var lastRequest = ""

    @Before
    fun startServer() {
        // Must come before any call that stores into AuthPreferences.
        androidApplicationContext = RuntimeEnvironment.getApplication()
        // Port 0 lets the system pick a free port; the real one is read back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A single prefix context answers every API path with the same canned reply.
        server.createContext("/api/v1/") { exchange ->
            lastRequest = exchange.requestBody.readBytes().decodeToString()
            val bytes = body.toByteArray()
            // The content length is the byte count of the encoded body.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            // Closing the response stream completes the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Host and port only, with no scheme, as ApiClient.host takes it.
        serverHost = "127.0.0.1:${server.address.port}"
        System.setProperty("veltario.hosts", serverHost)
        ApiClient.host = serverHost
    }

    @After
    fun stopServer() {
        server.stop(0)
        // Fallback tests overwrite the property, so clearing it keeps their host lists out of
        // other tests.
        System.clearProperty("veltario.hosts")
    }

    private fun reply(code: Int, json: String) { status = code; body = json }

    /**
     * extra is spliced in just before the closing brace, so it must begin with a comma.
     */
    private fun user(extra: String = "") = """{"id":5,"name":"Asha","email":"a@x.example","role_id":3$extra}"""

    @Test
    fun loginRequestStatusHandling() = runBlocking {
        reply(200, """{"success":true,"token":"tok-200","user":${user()}}""")
        val ok = loginRequest("asha", "pw")
        assertTrue(ok.success)
        // A successful login stores the token and the user, id 5.
        assertEquals("tok-200", ApiClient.jwtToken)
        assertEquals(5, ApiClient.currentUser?.id)

        // A rejected login below 500 decodes the JSON error body.
        reply(401, """{"success":false,"message":"Wrong password","error":"invalid_credentials"}""")
        val rejected = loginRequest("asha", "bad")
        assertFalse(rejected.success)
        assertEquals("Wrong password", rejected.message)
        assertEquals("invalid_credentials", rejected.error)

        // A body that is not a LoginResponse gives the generic failure.
        reply(404, "not json")
        // A 404 whose body is not JSON gives the message "HTTP 404".
        assertEquals("HTTP 404", loginRequest("asha", "pw").message)

        // 5xx throws; the member turns it into success=false with a message.
        reply(503, "down")
        // 503 is at least 500, so loginRequest throws "Server HTTP 503" instead of returning.
        try {
            loginRequest("asha", "pw")
            fail("5xx must throw")
        } catch (e: Exception) {
            assertEquals("Server HTTP 503", e.message)
        }
        val member = ApiClient.login("asha", "pw")
        assertFalse(member.success)
        assertTrue(member.message!!.contains("Server HTTP 503"))
        // After the failed attempts, currentHost is back on the host it started with.
        assertEquals(serverHost, ApiClient.currentHost)
    }

    @Test
    fun loginSetsKioskModeFromFlagOrRole() = runBlocking {
        // The is_kiosk flag carries the kiosk name and branch id into AuthPreferences; the branch
        // name and PIN checked next are not in this reply.
        reply(200, """{"success":true,"token":"k1","user":${user(""","is_kiosk":true,"kiosk_name":"Gate 2","branch_id":7""")}}""")
        assertTrue(ApiClient.login("kiosk", "pw").success)
        assertTrue(AuthPreferences.isKioskMode)
        assertEquals("Gate 2", AuthPreferences.kioskName)
        assertEquals(7, AuthPreferences.kioskBranchId)
        assertEquals("Head Office", AuthPreferences.kioskBranchName)
        assertEquals("1234", AuthPreferences.kioskAdminPin)

        // A later plain user turns kiosk mode off again.
        reply(200, """{"success":true,"token":"e1","user":${user()}}""")
        assertTrue(ApiClient.login("asha", "pw").success)
        assertFalse(AuthPreferences.isKioskMode)

        // With no is_kiosk flag, the role name KIOSK_DEVICE alone turns kiosk mode on.
        reply(200, """{"success":true,"token":"k2","user":${user(""","role_name":"KIOSK_DEVICE"""")}}""")
        assertTrue(ApiClient.login("kiosk", "pw").success)
        assertTrue(AuthPreferences.isKioskMode)
    }

    @Test
    fun executeWithFallbackFailsOverToTheNextKnownHost() = runBlocking {
        // The socket takes a free port and closes at once, so nothing listens there and connecting
        // is refused.
        val deadHost = "127.0.0.1:" + ServerSocket(0).use { it.localPort }
        System.setProperty("veltario.hosts", "$deadHost,$serverHost")
        ApiClient.host = deadHost
        reply(200, """{"success":true,"token":"t","user":${user()}}""")

        assertTrue(ApiClient.login("asha", "pw").success)
        // Login went on to the second listed host, and currentHost stays there.
        assertEquals(serverHost, ApiClient.currentHost)
    }

    @Test
    fun executeWithFallbackReportsTheErrorWhenAllHostsFail() = runBlocking {
        // Nothing listens on loopback ports 1 or 2.
        System.setProperty("veltario.hosts", "127.0.0.1:1,127.0.0.1:2")
        ApiClient.host = "127.0.0.1:1"
        val tried = mutableListOf<String>()
        try {
            // The block fails every time and records the host of each attempt.
            ApiClient.executeWithFallback<Unit> {
                tried += ApiClient.currentHost
                throw IllegalStateException("down at ${ApiClient.currentHost}")
            }
            fail("must throw when every host fails")
        } catch (e: Exception) {
            assertNotNull(e.message)
            assertTrue(e.message!!.startsWith("Failed to reach servers"))
            // The error kept in the message comes from the first host tried, not the last.
            assertTrue(e.message!!.endsWith("down at 127.0.0.1:1"))
        }
        // The order of attempts is the configured hosts in order, then two further built-in hosts.
        assertEquals(listOf("127.0.0.1:1", "127.0.0.1:2", "api.company.example", "erp.company.example"), tried)
        // After every attempt fails, currentHost goes back to the first host.
        assertEquals("127.0.0.1:1", ApiClient.currentHost)
    }

    @Test
    fun sophiaRequestAndReplyRules() = runBlocking {
        // Signed out: employee 1, and the defaults are left out of the body.
        reply(200, """{"success":true,"data":{"spoken_reply":"Hi"}}""")
        assertEquals("Hi", ApiClient.processSophiaAssistant("Hello").data?.spoken_reply)
        // With no user loaded, the body carries raw_input only.
        assertEquals("""{"raw_input":"Hello"}""", lastRequest.filterNot(Char::isWhitespace))

        reply(200, """{"success":true,"token":"t","user":${user()}}""")
        ApiClient.login("asha", "pw")
        reply(200, """{"success":true,"data":{}}""")
        ApiClient.processSophiaAssistant("Hi there", "ZEN", "TASKS", "TEXT")
        // Whitespace is stripped before comparing, inside values too, so "Hi there" reads
        // "Hithere"; employee_id 5 comes from the login above.
        assertEquals("""{"raw_input":"Hithere","employee_id":5,"persona":"ZEN","active_screen":"TASKS","modality":"TEXT"}""",
            lastRequest.filterNot(Char::isWhitespace))

        // A refusal keeps the server's error; a body that is not a reply gives the status.
        reply(403, """{"success":false,"error":"Assistant disabled"}""")
        // A refusal with a JSON body keeps the server's error text.
        assertEquals("Assistant disabled", ApiClient.processSophiaAssistant("Hi").error)
        reply(502, "Bad gateway")
        // A 502 whose body is not JSON gives the error "HTTP 502".
        assertEquals("HTTP 502", ApiClient.processSophiaAssistant("Hi").error)
    }

    /** A punch made while no user is loaded (a restored session) names no employee, so the server takes the token's. */
    @Test
    fun markAttendanceWithoutLoadedUserLeavesTheEmployeeToTheServer() = runBlocking {
        ApiClient.currentUser = null
        reply(200, """{"success":true,"action":"clocked_in"}""")
        assertTrue(ApiClient.markAttendance("WFO").success)
        // With no current user, the body holds only the mode.
        assertEquals("""{"mode":"WFO"}""", lastRequest.filterNot(Char::isWhitespace))
    }

    /** Role permissions: FunQuest never, attendance always, admins all else, a user's own list, the basic modules while it is empty. */
    @Test
    fun permissionRules() {
        fun can(vararg keys: String) = keys.filter { ApiClient.hasPermission(it) }
        val keys = arrayOf("mobile.funquest", "mobile.attendance", "mobile.tasks", "mobile.approvals", "mobile.sales")
        // Signed out: only attendance and tasks.
        ApiClient.currentUser = null
        assertEquals(listOf("mobile.attendance", "mobile.tasks"), can(*keys))
        // A SUPER_ADMIN gets every key but FunQuest, even though FunQuest is in its own list.
        ApiClient.currentUser = UserInfo(id = 1, email = "a@x.example", role_id = 7, role_name = "SUPER_ADMIN", permissions = listOf("mobile.funquest"))
        assertEquals(keys.drop(1), can(*keys))
        // A non-empty own list replaces the basic modules, so tasks is no longer granted.
        ApiClient.currentUser = UserInfo(id = 2, email = "b@x.example", role_id = 4, permissions = listOf("mobile.sales"))
        assertEquals(listOf("mobile.attendance", "mobile.sales"), can(*keys))
    }
}
