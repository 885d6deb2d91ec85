/*
 * Calls a remote API in two stages through one shared OkHttp client. Each request first fetches a
 * list of endpoints from a fixed base address, keeps the first one, and looks up the client IP;
 * only then does it call the named interface on that endpoint. The public methods only build a
 * parameter map and pass it to the private call method, which runs the blocking requests on an IO
 * thread, parses the JSON with Gson, and reports the result or error to an OnFinishListener on the
 * main thread. Subscriptions are grouped per Context in a companion map, and getInstance must run
 * first for every Context that makes requests.
 */
package com.dranetor.fifa.http

import android.content.Context
import android.util.Log
import android.webkit.WebSettings
import com.dranetor.fifa.dialog.LoadingDialog
import com.dranetor.fifa.dialog.LogDialog
import com.dranetor.fifa.http.cookie.MyCookieJar
import com.dranetor.fifa.http.entity.ApiResp
import com.dranetor.fifa.http.entity.CheckLogResp
import com.dranetor.fifa.http.entity.CheckLoginResp
import com.dranetor.fifa.http.entity.ForgetPwdResp
import com.dranetor.fifa.http.entity.JsonResp
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.http.entity.MainDefaultValueEntity
import com.dranetor.fifa.http.entity.PushResp
import com.dranetor.fifa.http.entity.RegisterResp
import com.dranetor.fifa.utils.ToastUtil
import com.dranetor.fifa.utils.UrlUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.enums.PopupStatus
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The constructor is private, so instances come only from getInstance, and the init block builds
 * the HTTP client at construction.
 */
class ApiService // each request is bound to a context
private constructor(context: Context) {
    // Set to the application context by initService, then overwritten by every getInstance call.
    // It always refers to the latest caller, and call uses it both for the loading dialog and as
    // the key into disposableMap.
    private var context: Context? = null
    // Created once with the first caller's context and rebound through changeContext when a
    // different context calls getInstance.
    private var logDialog: LogDialog? = null

    // Only creates a group when none exists, so repeated getInstance calls from one screen share a
    // single CompositeDisposable. call dereferences this entry with !!, so it must exist before
    // any request.
    private fun initDisposableMap(context: Context) {
        if (disposableMap[context] == null) {
            disposableMap[context] = CompositeDisposable()
        }
    }

    // Replaces the companion okHttpClient that every instance shares. Cookies go through
    // MyCookieJar, the connect, read and write timeouts are each 10 seconds, and failed
    // connections are retried.
    fun initService(context: Context) {
        this.context = context
        okHttpClient = OkHttpClient.Builder()
            .cookieJar(MyCookieJar(context))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor { chain ->
                val request: Request = chain.request()
                    .newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", getUserAgent(context))
                    .build()
                // The header is removed before it is added, so each request carries exactly one
                // User-Agent, the escaped value from getUserAgent, instead of OkHttp's default.
                chain.proceed(request)
            }
            .addInterceptor(HttpLoggingInterceptor { message: String? ->
                Log.e(
                    "OKHttp-----",
                    message!!
                )
            })
            .build()

    }

    // Uses the WebView default user agent and falls back to the JVM http.agent property if that
    // throws. A missing property then fails on !!.
    fun getUserAgent(context: Context): String {
        var userAgent: String
        try {
            userAgent = WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            userAgent = System.getProperty("http.agent")!!
        }
        val sb = StringBuffer()
        var i = 0
        while (i < userAgent.length) {
            val c = userAgent[i]
            if (c.code <= 0x1f || c.code >= 0x7f) {
                sb.append(String.format("\\u%04x", c.code))
            } else {
                sb.append(c)
            }
            i++
        }
        return sb.toString()
    }

    // setLenient makes Gson accept non-strict JSON, such as an unquoted top-level string, which
    // the client IP lookup in call parses into a String.
    val gson: Gson = GsonBuilder().setLenient().create()

    /**
     * 登录接口
     *
     * @param username     用户名
     * @param password     密码
     * @param onResponseListener 回调
     */
    fun login(
        username: String,
        password: String,
        onResponseListener: OnFinishListener<LoginResp>
    ) {
        // Wraps the caller's listener in one that forwards onResp, onFail and onFinish and copies
        // its showDialog flag. The outcome matches passing the listener straight through, as
        // register does.
        val map: HashMap<String, String> = hashMapOf("username" to username, "pwd" to password)
        call("login", map, object : OnFinishListener<LoginResp>(onResponseListener.showDialog) {
            override fun onResp(obj: LoginResp) {
                onResponseListener.onResp(obj)
            }

            override fun onFail(t: Throwable) {
                onResponseListener.onFail(t)
            }

            override fun onFinish() {
                onResponseListener.onFinish()
            }
        })
    }

    /**
     * 注册
     * @param username 用户名
     * @param password 密码
     * @param onResponseListener 回调
     */
    fun register(
        username: String,
        password: String,
        onResponseListener: OnFinishListener<RegisterResp>
    ) {
        val map: HashMap<String, String> = hashMapOf("username" to username, "pwd" to password)
        // The name register is routed to Url.api.REGIEST inside call; username and password travel
        // as query parameters of a GET request.
        call("register", map, onResponseListener)
    }

    /**
     * 忘记密码
     * @param username 用户名
     * @param onResponseListener 回调
     */
    fun forgetPwd(username: String, onResponseListener: OnFinishListener<ForgetPwdResp>) {
        val map: HashMap<String, String> = hashMapOf("username" to username)
        // The name forget selects the FORGET endpoint and ForgetPwdResp as the parse type in call.
        call("forget", map, onResponseListener)
    }

    /**
     * 登出
     * @param username 用户名
     * @param onResponseListener 回调
     */
    fun logout(username: String, onResponseListener: OnFinishListener<LoginResp>) {
        val map: HashMap<String, String> = hashMapOf("username" to username)
        // The response is parsed into LoginResp, the same type login uses.
        call("logout", map, onResponseListener)
    }

    /**
     * 检查登录状态
     * @param username 用户名
     * @param onResponseListener 回调
     */
    fun isLogin(username: String, onResponseListener: OnFinishListener<CheckLoginResp>) {
        val map: HashMap<String, String> = hashMapOf("username" to username)
        // Parsed into CheckLoginResp from the ISLOGIN endpoint.
        call("isLogin", map, onResponseListener)
    }

    /**
     * 获取cho云连接地址
     * @param onResponseListener 回调
     */
    fun getJsonChoose(onResponseListener: OnFinishListener<List<JsonResp>>) {
        val map: HashMap<String, String> = hashMapOf()
        // The result is parsed into a list through a TypeToken in call, since a plain class
        // literal cannot carry the element type.
        call("getJsonChoose", map, onResponseListener)
    }

    /**
     * 获取gl云连接地址
     * @param onResponseListener 回调
     */
    fun getJsonGlobal(onResponseListener: OnFinishListener<List<JsonResp>>) {
        val map: HashMap<String, String> = hashMapOf()
        // Same as getJsonChoose but against the SHADOWSOCKS_GLOBAL endpoint.
        call("getJsonGlobal", map, onResponseListener)
    }

    /**
     * 获取api,ip
     * @param onResponseListener 回调
     */
    fun getApi(onResponseListener: OnFinishListener<Int>) {
        val map: HashMap<String, String> = hashMapOf()
        // call returns right after refreshing Url.api and ip and emits 0. The listener therefore
        // always receives 0, and no interface request is made.
        call("getApi", map, onResponseListener)
    }

    /**
     * 检测ip是否为中国
     * @param onResponseListener 回调
     */
    fun checkIp(onResponseListener: OnFinishListener<Boolean>) {
        val map: HashMap<String, String> = hashMapOf()
        // Parsed as a primitive boolean from the ISFROMMAINLAND endpoint.
        call("checkIp", map, onResponseListener)
    }

    /**
     * 获取主页默认值
     * @param onResponseListener 回调
     */
    fun getMainDefaultValue(onResponseListener: OnFinishListener<MainDefaultValueEntity>) {
        // Sends a fixed cmd value, as getPush does.
        val map: HashMap<String, String> = hashMapOf("cmd" to "com.dranetor.chuansuo")
        call("mainDefaultValue", map, onResponseListener)
    }

    /**
     * 获取推送信息
     * @param onResponseListener 回调
     */
    fun getPush(onResponseListener: OnFinishListener<PushResp>) {
        val map: HashMap<String, String> = hashMapOf("cmd" to "com.dranetor.chuansuo")
        call("push", map, onResponseListener)
    }

    /**
     * 日志查看
     * @param password 密码
     * @param onResponseListener 回调
     */
    fun checkLog(password: String, onResponseListener: OnFinishListener<CheckLogResp>) {
        val map: HashMap<String, String> = hashMapOf("password" to password)
        // The password goes into the query string; call logs only the part of the URL before '?'.
        call("checkLog", map, onResponseListener)
    }

    /**
     * api 请求
     *
     * @param interfaceName 接口名
     * @param params        参数
     * @param onResponseListener   回调
     * @param <T>           回调数据类型
     */
    private fun <T> call(
        interfaceName: String, params: HashMap<String, String>,
        onResponseListener: OnFinishListener<T>
    ) {
        // The loading dialog appears only when the listener asks for it and a context has been
        // set. Its status later decides whether results are delivered.
        val showDialog = onResponseListener.showDialog
        var loading: BasePopupView? = null
        val context = this.context
        if (showDialog && context != null) {
            loading = LoadingDialog.showLoading(context)
        }
        // Everything inside create runs on an IO thread because of subscribeOn below, so the
        // blocking execute calls do not touch the main thread.
        val disposable = Observable.create<Any> { emitter: ObservableEmitter<Any> ->
            val urlBuild: HashMap<String, String> = HashMap()
            // Reuses the IP from an earlier lookup. The first request after start sends an empty
            // value.
            urlBuild["getip"] = ip ?: ""
            urlBuild["v"] = "2025.03.05.2014"
            // Stage one requests the endpoint list from the fixed base address, with getip and v
            // added or replaced as query parameters.
            var url = UrlUtil.addOrChangeParam(Url.BASE_URL, urlBuild)
            val call: Call = okHttpClient!!.newCall(
                Request.Builder()
                    .url(url)
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .get().build()
            )
            var resp = call.execute()
            val code = resp.code()
            Log.e(TAG, "调用总api,$url")
            // Any status other than 200 ends the request with an error, with no retry.
            if (code != 200) {
                resp.close()
                emitter.onError(Exception("code:$code,msg:" + resp.message()))
                return@create
            }
            val s = resp.body()?.string()
            // An empty or unparsable list leaves api null or empty, which falls through to the
            // endpoint-list error at the end.
            val body = gson.fromJson(s, ApiResp::class.java)
            val api = body?.api
            if (api?.isNotEmpty() == true) {
                // Only the first endpoint is used, and it is stored globally, so every request
                // overwrites the endpoint the others read.
                Url.api = api.get(0)
                resp =
                    okHttpClient!!.newCall(Request.Builder().url(Url.api.GET_CLIENT_IP).get().build())
                        .execute()
                // A failed IP lookup does not fail the request; ip keeps its previous value.
                if (resp.code() == 200) {
                    val ipS = resp.body()?.string() ?: ""
                    Log.e(TAG, ipS)
                    ip = gson.fromJson(ipS, String::class.java)
                } else resp.close()
                // getApi ends here, after Url.api and ip have been refreshed.
                if (interfaceName == "getApi") {
                    emitter.onNext(0)
                    return@create
                }
                // Adds getip and v to the caller's map. Each public method builds a fresh map, so
                // nothing leaks between requests.
                params["getip"] = ip ?: ""
                params["v"] = "2025.03.05.2014"
                // One branch per interface name picks both the endpoint URL and the Gson target
                // type used at the parse step below.
                val responseType = when (interfaceName) {
                    "isLogin" -> {
                        url = UrlUtil.addOrChangeParam(Url.api.ISLOGIN, params)
                        CheckLoginResp::class.java
                    }

                    "login" -> {
                        url = UrlUtil.addOrChangeParam(Url.api.LOGIN, params)
                        LoginResp::class.java
                    }

                    "forget" -> {
                        url = UrlUtil.addOrChangeParam(Url.api.FORGET, params)
                        ForgetPwdResp::class.java
                    }

                    "logout" -> {
                        url = UrlUtil.addOrChangeParam(Url.api.LOGOUT, params)
                        LoginResp::class.java
                    }

                    "getJsonChoose" -> {
                        url =
                            UrlUtil.addOrChangeParam(Url.api.SHADOWSOCKS_CHOOSE, params)
                        // An anonymous TypeToken subclass captures the generic List type, which
                        // erasure would otherwise lose.
                        object : TypeToken<List<JsonResp?>?>() {
                        }.type
                    }

                    "getJsonGlobal" -> {
                        url =
                            UrlUtil.addOrChangeParam(Url.api.SHADOWSOCKS_GLOBAL, params)
                        object : TypeToken<List<JsonResp?>?>() {
                        }.type
                    }

                    "register" -> {
                        url = UrlUtil.addOrChangeParam(Url.api.REGIEST, params)
                        RegisterResp::class.java
                    }

                    "mainDefaultValue" -> {
                        url =
                            UrlUtil.addOrChangeParam(Url.api.MAIN_DEFAULT_VALUE, params)
                        MainDefaultValueEntity::class.java
                    }

                    "push" -> {
                        url = UrlUtil.addOrChangeParam(Url.api.PUSH, params)
                        PushResp::class.java
                    }

                    "checkLog" -> {
                        url = UrlUtil.addOrChangeParam(Url.api.LOG, params)
                        CheckLogResp::class.java
                    }

                    "checkIp" -> {
                        url = UrlUtil.addOrChangeParam(Url.api.ISFROMMAINLAND, params)
                        // boolean.class lets Gson parse a bare true or false body.
                        Boolean::class.javaPrimitiveType
                    }

                    else -> {
                        null
                    }
                }
                // The inner Observable never emits; subscribing on the main thread just runs the
                // dialog update there.
                if (showLog) {
                    // substringBefore('?') drops the query string, so credentials do not reach the
                    // dialog.
                    Observable.create<Any> { logDialog?.showLog("${interfaceName}接口请求地址:" + url.substringBefore('?')) }
                        .subscribeOn(AndroidSchedulers.mainThread()).subscribe()
                }
                val call = okHttpClient!!.newCall(Request.Builder().url(url).get().build())
                // 查询参数中可能含有密码，日志中只记录地址部分
                Log.e(TAG, "调用" + interfaceName + "api," + url.substringBefore('?'))
                resp = call.execute()
                val code = resp.code()
                // On 200 the body is parsed with the type chosen above. For example, login yields
                // a LoginResp passed to onNext.
                if (code == 200) {
                    val resBody = resp.body()?.string() ?: ""
                    if (showLog) {
                        Observable.create<Any> { logDialog?.showLog("${interfaceName}接口返回数据:$resBody") }
                            .subscribeOn(AndroidSchedulers.mainThread()).subscribe()
                    }
                    Log.e(TAG, resBody)
                    val result = gson.fromJson<T>(resBody, responseType)
                    // Gson returns null for an empty body, and RxJava 2 does not allow null in
                    // onNext, so this becomes an error instead.
                    if (result == null) {
                        emitter.onError(Exception("返回数据为空"))
                        return@create
                    }
                    emitter.onNext(result)
                    return@create
                } else {
                    // The error is emitted before the dialog message, so the failure is shown
                    // after the subscriber has already been notified.
                    resp.close()
                    emitter.onError(Exception("code:$code,msg:" + resp.message()))
                    if (showLog) {
                        Observable.create<Any> { logDialog?.showLog("${interfaceName}接口服务器错误:$code") }
                            .subscribeOn(AndroidSchedulers.mainThread()).subscribe()
                    }
                }
                return@create
            }
            // Reached only when the endpoint list was missing or empty.
            emitter.onError(Exception("api列表为空"))
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ t: Any ->
                if (loading?.popupStatus != PopupStatus.Dismiss && loading?.popupStatus != PopupStatus.Dismissing) {
                    // Unchecked cast: the runtime type comes from the branch chosen in the when
                    // above, so T must match that interface's parse type.
                    onResponseListener.onResp(t as T)
                    onResponseListener.onFinish()
                    loading?.dismiss()
                }
            }) { throwable: Throwable ->
                throwable.printStackTrace()
                // Errors pass the same dialog check, so onFail and onFinish are skipped once the
                // user has closed the loading dialog.
                if (loading?.popupStatus != PopupStatus.Dismiss && loading?.popupStatus != PopupStatus.Dismissing) {
                    onResponseListener.onFail(throwable)
                    onResponseListener.onFinish()
                    loading?.dismiss()
                }
            }
        // The subscription is registered under the current context, so disposeAll for that context
        // cancels it.
        disposableMap[this.context]!!.add(disposable)
    }

    /**
     * 响应接口
     */
    interface OnResponseListener<T> {
        // 请求响应
        fun onResp(obj: T)
    }

    // onFinish runs after either onResp or onFail. The default onFail prints the stack trace and
    // shows a toast, and subclasses can override either.
    abstract class OnFinishListener<T>(//是否显示加载弹窗
        var showDialog: Boolean = true
    ) : OnResponseListener<T> {
        // api请求失败
        open fun onFail(t: Throwable) {
            t.printStackTrace()
            ToastUtil.toast("网络请求失败,请稍后再试")
        }

        // api请求结束
        open fun onFinish() {}
    }

    companion object {
        const val TAG = "ApiService"
        /**
         * Holds one group per Context until disposeAll removes it.
         */
        var disposableMap: MutableMap<Context?, CompositeDisposable?> = HashMap()

        var instance: ApiService? = null
        // ip地址
        var ip: String? = null
        //okhttp
        var okHttpClient: OkHttpClient? = null
        /**
         * Every call, not only the first, sets the current context, ensures its disposable group
         * exists and rebinds the log dialog.
         */
        fun getInstance(context: Context): ApiService {
            //双重检查单例模式
            if (instance == null) {
                synchronized(ApiService::class.java) {
                    if (instance == null) {
                        instance = ApiService(context)
                        instance!!.logDialog = LogDialog(context)
                    }
                }
            }
            instance!!.initDisposableMap(context)
            instance!!.context = context
            // The identity check !== rebinds the dialog only when a different Context object
            // calls.
            if (instance != null && instance!!.logDialog != null && instance!!.logDialog!!.context !== context) {
                instance!!.logDialog!!.changeContext(context)
            }
            return instance!!
        }

        /**
         * Cancels every pending request registered for the context and drops its group. An unknown
         * or null context is a no-op, and the next getInstance creates a fresh group.
         */
        fun disposeAll(context: Context?) {
            if (disposableMap[context] == null) {
                return
            }
            disposableMap[context]!!.dispose()
            disposableMap.remove(context)
        }
    }

    // Defaults to true, so request addresses, response bodies and server errors are shown in the
    // log dialog unless switched off.
    var showLog: Boolean = true

    // Builds the client with the application context, so the cookie jar and interceptor never hold
    // on to the Context that was passed in.
    init {
        initService(context.applicationContext)
    }
}
