/*
 * Checks the leave calls' request shaping against a loopback server. The server logs each request
 * in sent as its path, query and whitespace-free body, and answers from replies keyed by path
 * under /api/v1/, or with 404 "{}" when no reply is set. Setup loads user 102 straight into
 * ApiClient.currentUser and registers the host for fallback; teardown removes the user and the
 * host property again. applyLeave's half-day and handover rules, and getAllPendingApprovals'
 * fallback to the manager's own list, are read from the sent log.
 */
package com.velbelix.veltario.shared.network

import com.sun.net.httpserver.HttpServer
import com.velbelix.veltario.shared.androidApplicationContext
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules of the leave calls, against canned replies that record what the app sent. */
@RunWith(RobolectricTestRunner::class)
class LeaveRulesTest {
    /**
     * Created with the test instance, so each test binds a fresh port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sent = mutableListOf<String>()
    private val replies = mutableMapOf<String, Pair<Int, String>>()

    @Before fun startServer() {
        androidApplicationContext = RuntimeEnvironment.getApplication()
        server.createContext("/api/v1/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/v1/")
            // With no query the template writes "null", giving entries such as "path?null {...}".
            sent += "$path?${exchange.requestURI.query} " + exchange.requestBody.readBytes().decodeToString().replace(Regex("\\s"), "")
            // Paths without a set reply get 404 with "{}".
            val (status, body) = replies[path] ?: (404 to "{}")
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        ApiClient.host = "127.0.0.1:${server.address.port}".also { System.setProperty("veltario.hosts", it) }
        // This user's id 102 is the manager_id the fallback request must carry.
        ApiClient.currentUser = UserInfo(id = 102, email = "neha@x.example", role_id = 2)
    }

    @After fun stopServer() {
        server.stop(0)
        System.clearProperty("veltario.hosts")
        ApiClient.currentUser = null
    }

    @Test fun applyEndsAHalfDayOnItsStartAndLeavesOutANonPositiveHandover() = runBlocking {
        replies["hrm/leaves/apply"] = 200 to """{"success":true}"""
        ApiClient.applyLeave("CL", "2027-01-05", "2027-01-08", "Errand", isHalfDay = true, handoverColleagueId = 0)
        // A half day sends the start date as end_date, whatever end was passed, with FIRST_HALF;
        // handover id 0 is left out of the body.
        assertTrue(sent.last(), sent.last().contains(""""end_date":"2027-01-05","is_half_day":"1","half_day_type":"FIRST_HALF","reason":"Errand"}"""))
        ApiClient.applyLeave("CL", "2027-01-05", "2027-01-08", "Errand", handoverColleagueId = 103)
        // A full day keeps the given end date, sends "0" and NONE, and includes the positive
        // handover id as a string.
        assertTrue(sent.last(), sent.last().contains(""""end_date":"2027-01-08","is_half_day":"0","half_day_type":"NONE","reason":"Errand","handover_colleague_id":"103"}"""))
    }

    @Test fun allPendingFallsBackToTheManagersOwnList() = runBlocking {
        // The all-pending call fails with 500, which forces the fallback to the manager's own
        // pending list.
        replies["hrm/leaves/pending/all"] = 500 to "down"
        replies["hrm/leaves/pending"] = 200 to """{"success":true,"data":[{"id":7}]}"""
        assertEquals(listOf(7), ApiClient.getAllPendingApprovals().map { it.id })
        assertTrue(sent.toString(), sent.any { it.startsWith("hrm/leaves/pending?manager_id=102") })
    }
}
