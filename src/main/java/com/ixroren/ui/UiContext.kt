package com.ixroren.ui

/**
 * Where the screens get their view models from.
 */
object UiContext {
    /**
     * Built on each read over the current application and its Keku.
     */
    val viewModelFactory: ViewModelFactory
        get() = ProductionViewModelFactory()
}
