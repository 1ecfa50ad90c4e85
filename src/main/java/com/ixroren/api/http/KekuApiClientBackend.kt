/*
 * Transport below the client. It posts commands or versioned ApiRequests to a URL and returns
 * Singles of the raw reply text, issues plain GETs that yield an Int, and saves binary downloads
 * to files.
 */
package com.ixroren.api.http

import com.ixroren.api.http.impl.ApiRequest
import com.ixroren.api.http.impl.ApiVersion

import io.reactivex.Single

import java.io.File

interface KekuApiClientBackend {
    fun execute(url: String, command: Command<*>): Single<String>
    fun execute(url: String, apiVersion: ApiVersion, apiRequest: ApiRequest<*>): Single<String>
    fun get(url: String): Single<Int>
    fun getBinary(url: String, target: File): Single<File>
}
