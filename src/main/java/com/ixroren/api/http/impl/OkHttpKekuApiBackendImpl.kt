package com.ixroren.api.http.impl

import com.ixroren.api.http.Command
import com.ixroren.api.http.KekuApiClientBackend
import com.ixroren.api.http.MultipartUpload
import com.ixroren.infra.json.Json
import io.reactivex.Single
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Okio
import java.io.File
import java.io.IOException

/**
 * Sends the API requests with OkHttp. Each Single starts its call when subscribed (on OkHttp's own
 * threads) and cancels it when disposed.
 */
class OkHttpKekuApiBackendImpl(private val okHttpClient: OkHttpClient) : KekuApiClientBackend {

    private val requestFactory = RequestFactory()

    /**
     * v2rest: the command itself is the JSON body.
     */
    override fun execute(url: String, command: Command<*>): Single<String> =
            call(requestFactory.createJsonBodyRequest(url, Json.serialize(command))) { it.body()!!.string() }

    /**
     * Legacy: a multipart upload goes out as a multipart form, any other command as the JSON
     * "request" form field.
     */
    override fun execute(url: String, apiVersion: ApiVersion, apiRequest: ApiRequest<*>): Single<String> {
        // Only the first command decides whether the whole request goes out as a multipart form.
        val command = apiRequest.commands().first().command
        val request = if (command is MultipartUpload<*>) requestFactory.createMultipartRequest(url, command)
        else requestFactory.createJsonFormRequest(url, apiVersion, Json.serialize(apiRequest))
        return call(request) { it.body()!!.string() }
    }

    /**
     * Resolves with the HTTP status code.
     */
    override fun get(url: String): Single<Int> =
            call(requestFactory.createGetRequest(url)) { it.code() }

    /**
     * Fails with an IOException on a non-2xx status, and resolves with target once the body is
     * written.
     */
    override fun getBinary(url: String, target: File): Single<File> =
            call(requestFactory.createGetRequest(url)) { response ->
                if (!response.isSuccessful) throw IOException("Download of $url failed: HTTP ${response.code()}")
                // use closes the sink even when the copy throws; the error then reaches tryOnError
                // in onResponse.
                Okio.buffer(Okio.sink(target)).use { it.writeAll(response.body()!!.source()) }
                target
            }

    private fun <T : Any> call(request: Request, read: (Response) -> T): Single<T> = Single.create { emitter ->
        val call = okHttpClient.newCall(request)
        // Disposing cancels the call. OkHttp then reports onFailure, and tryOnError drops that
        // error instead of passing it to the global handler.
        emitter.setCancellable { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                emitter.tryOnError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response after read, also when read throws.
                    response.use { emitter.onSuccess(read(it)) }
                } catch (e: Exception) {
                    emitter.tryOnError(e)
                }
            }
        })
    }
}
