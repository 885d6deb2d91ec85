/*
 * Runs ApiService under Robolectric against a MockWebServer whose dispatcher acts as the backend.
 * The root path returns the endpoint list, with each URL prefix replaced by the server's own
 * address. Every other path answers from the answers map, or with a 404 when the path is missing.
 * Tests change api, answers and delay to drive success, failure, an empty list and a cancelled
 * call, and they also check UrlUtil and ErrorInfoManager directly.
 */
package com.dranetor.fifa

import android.widget.TextView
import com.dranetor.fifa.dialog.LoadingDialog
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.Url
import com.dranetor.fifa.http.entity.JsonResp
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.log.EnvLogActivity
import com.dranetor.fifa.utils.ErrorInfoManager
import com.dranetor.fifa.utils.UrlUtil
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    /**
     * Records the last response or throwable in value and whether onFinish ran, so a test can wait
     * on finished and then check value.
     */
    private class Result<T>(showDialog: Boolean = false) : ApiService.OnFinishListener<T>(showDialog) {
        var value: Any? = null
        var finished = false

        override fun onResp(obj: T) {
            value = obj
        }

        override fun onFail(t: Throwable) {
            value = t
        }

        override fun onFinish() {
            finished = true
        }
    }

    private val server = MockWebServer()
    /**
     * Each URL prefix is swapped in dispatch for the server's address, so LOGIN becomes
     * server.url("/login").
     */
    private var api = """[{"GET_CLIENT_IP":"URL/ip","LOGIN":"URL/login","SHADOWSOCKS_GLOBAL":"URL/lines","ISFROMMAINLAND":"URL/mainland"}]"""
    private val answers = mutableMapOf(
        "/ip" to "\"10.0.0.1\"", "/login" to """{"username":"u","expire":"2030-01-01 00:00:00","days":3}""",
        "/lines" to """[{"name":"a","server":"h","server_port":1}]""", "/mainland" to "true"
    )
    private var delay = 0L
    private val activity = Robolectric.setupActivity(EnvLogActivity::class.java)
    private val service = ApiService.getInstance(activity)

    init {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl.encodedPath()
                if (path == "/") return MockResponse().setBody("{\"api\":" + api.replace("URL", server.url("").toString().trimEnd('/')) + "}")
                // A path with no answer gets a 404, which ApiService is expected to report as a
                // throwable with the message code:404,msg:No such account.
                val answer = answers[path] ?: return MockResponse().setStatus("HTTP/1.1 404 No such account")
                return MockResponse().setBody(answer).setBodyDelay(delay, TimeUnit.MILLISECONDS)
            }
        })
        // Points ApiService at the mock server before any call, so it fetches the address list
        // from the root path.
        Url.BASE_URL = server.url("/").toString()
    }

    private fun login(result: Result<LoginResp> = Result()) = result.also { service.login("u", "p", it) }

    @Test
    fun eachKindOfAnswerReachesItsListener() {
        // With showDialog set to true, a LoadingDialog should be up while the call runs and gone
        // once it finishes.
        val login = login(Result(true))
        assertTrue(popups(activity).any { it is LoadingDialog })
        await("login") { login.finished }
        assertEquals(3, (login.value as LoginResp).days)
        assertTrue(popups(activity).none { it is LoadingDialog })
        // The one popup left is expected to be the log popup, holding both the request address and
        // the answer.
        val log = popups(activity).single().findViewById<TextView>(R.id.tvLog).text.toString()
        assertTrue(log, log.contains("login接口请求地址:${server.url("/login")}\n") && log.contains("login接口返回数据:{\"username\":\"u\""))

        val lines = Result<List<JsonResp>>()
        val mainland = Result<Boolean>()
        val addresses = Result<Int>()
        service.getJsonGlobal(lines)
        service.checkIp(mainland)
        service.getApi(addresses)
        await("answers") { lines.finished && mainland.finished && addresses.finished }
        assertEquals("a", (lines.value as List<*>).filterIsInstance<JsonResp>().single().name)
        assertEquals(true, mainland.value)
        assertEquals(0, addresses.value)
        // checkIp is also expected to store the /ip answer in ApiService.ip.
        assertEquals("10.0.0.1", ApiService.ip)
    }

    @Test
    fun failuresReachOnFailWithAReason() {
        // Without /login, the call gets the 404 described above.
        answers.remove("/login")
        val refused = login()
        await("refused") { refused.finished }
        assertEquals("\ncode:404,msg:No such account", ErrorInfoManager.transfer(refused.value as Throwable))

        // An empty address list fails with its own message and not with a network error.
        api = "[]"
        val empty = login()
        await("empty list") { empty.finished }
        assertEquals("api列表为空", (empty.value as Throwable).message)

        // With the server stopped, the call fails with a connection error.
        server.shutdown()
        val down = login()
        await("server down") { down.finished }
        assertEquals("\n无法连接服务器", ErrorInfoManager.transfer(down.value as Throwable))
    }

    @Test
    fun disposeAllCancelsTheContextsCalls() {
        // The 500 ms body delay keeps the call open long enough for disposeAll to cancel it.
        delay = 500
        val cancelled = login()
        ApiService.disposeAll(activity)
        // Waiting past the delay gives a late answer time to arrive; finished must still be false.
        Thread.sleep(1000)
        await("idle") { true }
        assertFalse(cancelled.finished)
    }

    @Test
    fun urlParametersAreAddedReplacedAndEncoded() {
        // setQueryParameter replaces a=0, appends b, and encodes the space as %20 and the & as
        // %26.
        assertEquals("http://h/p?a=1&b=x%20y%26", UrlUtil.addOrChangeParam("http://h/p?a=0", linkedMapOf("a" to "1", "b" to "x y&")))
    }

    @Test
    fun errorReasonsAreReadable() {
        assertEquals("", ErrorInfoManager.transfer(null))
        assertEquals("\n网络不可用，请检查网络", ErrorInfoManager.transfer(UnknownHostException()))
        assertEquals("\n连接超时", ErrorInfoManager.transfer(SocketTimeoutException()))
        // Any other exception gives its message on a new line.
        assertEquals("\ncode:500,msg:x", ErrorInfoManager.transfer(Exception("code:500,msg:x")))
    }
}
