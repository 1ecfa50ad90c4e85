/*
 * Names the actions that call notifications send, matched back from intent strings.
 */
package com.ixroren.service.calls

enum class CallAction {
    SHOW_FULLSCREEN,
    ANSWER,
    DISMISS,
    HANGUP,
    MUTE,
    UNMUTE;

    companion object {
        fun find(actionName: String) = values().firstOrNull { it.name == actionName }
    }
}
