/*
 * Builds OkHttp requests for the backend: legacy form posts, JSON-body posts, plain GETs and
 * multipart file uploads. Each call starts from a fresh builder and sets no headers.
 */
package com.ixroren.api.http.impl

import com.ixroren.api.http.MultipartUpload
import com.ixroren.core.Credentials
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

internal class RequestFactory {

    companion object {
        /**
         * The media type string is well-formed, so parse yields a value and JSON bodies carry
         * application/json.
         */
        private val JSON = MediaType.parse("application/json")
    }

    /**
     * Legacy format: the JSON travels as a form field named request, beside the version's
     * jsonName. The body is therefore URL-encoded form data, not JSON.
     */
    fun createJsonFormRequest(url: String, apiVersion: ApiVersion, requestJSON: String): Request {
        val body = FormBody.Builder()
                .add("request", requestJSON)
                .add("apiversion", apiVersion.jsonName)
                .build()

        return requestBuilder()
                .url(url)
                .post(body)
                .build()
    }

    fun createJsonBodyRequest(url: String, requestJSON: String): Request {
        val body = RequestBody.create(JSON, requestJSON)

        return requestBuilder()
                .url(url)
                .post(body)
                .build()
    }

    fun createGetRequest(url: String): Request {
        return requestBuilder()
                .url(url)
                .get()
                .build()
    }

    /**
     * The login and password parts come before the file part. The file part gets no media type,
     * because create is given null.
     */
    fun createMultipartRequest(url: String, upload: MultipartUpload<*>): Request {
        val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addCredentials(upload.credentials)
                .addFormDataPart(upload.fileParameterName, upload.file.name,
                        RequestBody.create(null, upload.file))
                .build()

        return requestBuilder()
                .url(url)
                .post(body)
                .build()
    }

    private fun requestBuilder(): Request.Builder {
        return Request.Builder()
    }

    /**
     * With null credentials the builder is returned unchanged, so the upload carries only the file
     * part.
     */
    private fun MultipartBody.Builder.addCredentials(credentials: Credentials?): MultipartBody.Builder {
        return if (credentials != null) {
            this.addFormDataPart("login", credentials.login)
                    .addFormDataPart("password", credentials.password)
        } else {
            this
        }
    }

}
