/*
 * Extension letting an OkHttp builder chain pass itself through an AppDebugger.
 */
@file:JvmName("AppDebuggerKt")

package com.ixroren.infra

import okhttp3.OkHttpClient

fun OkHttpClient.Builder.registerInDebugger(appDebugger: AppDebugger): OkHttpClient.Builder {
    return appDebugger.registerHttpClient(this)
}
