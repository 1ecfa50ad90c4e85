/*
 * Uploads a greeting audio file as a multipart request to the greetings controller's "upload"
 * action, with credentials required. The reply's data object is parsed into the created Greeting.
 */
package com.ixroren.api.http.request.v2.greetings

import com.ixroren.api.http.Command
import com.ixroren.api.http.MultipartUpload
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.struct.Greeting
import java.io.File

class UploadGreeting(

        /*
         *
         * Required
         *
         */

        override val file: File

) : MultipartUpload<Greeting>(Greeting::class, DataPlacement.DataObject) {

    /**
     * The name of the multipart part that carries the file.
     */
    override val fileParameterName: String
        get() = "extension_greeting"

    override val properties: Command.Properties =
            Command.Properties(Controller.greetings, "upload", Command.CredentialsPolicy.Required)

}
