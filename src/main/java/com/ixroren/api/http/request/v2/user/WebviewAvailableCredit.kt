/*
 * Request with no body fields that calls the user_v2 controller's webview-available-credit command
 * and parses each returned item as a WebviewCreditItem.
 */
package com.ixroren.api.http.request.v2.user

import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectListResultCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.struct.WebviewCreditItem

class WebviewAvailableCredit : ObjectListResultCommand<WebviewCreditItem>(WebviewCreditItem::class) {
    override val properties = Command.Properties(Controller.user_v2, "webview-available-credit")
}
