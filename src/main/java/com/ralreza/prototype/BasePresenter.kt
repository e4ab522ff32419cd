/*
 * Presenter contract that binds a view of type T and also serves as a handler callback.
 */
package com.ralreza.prototype

import com.ralreza.library.base.YHandler

interface BasePresenter<T> : YHandler.Callback {
    fun attach(view: T)

    fun detach()

}
