/*
 * Defines a click sink that republishes clicked CountryItems as an Observable. The invoke factory
 * backs both with one PublishSubject, so subscribers see only clicks made after they subscribe.
 */
package com.ixroren.ui.countrypicker

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

interface CountryItemClickHandler {
    fun onClick(item: CountryItem)
    val observable: Observable<CountryItem>

    companion object {
        operator fun invoke(): CountryItemClickHandler {
            return object : CountryItemClickHandler {
                private val onClickSubject = PublishSubject.create<CountryItem>()
                override val observable: Observable<CountryItem> = onClickSubject

                override fun onClick(item: CountryItem) {
                    onClickSubject.onNext(item)
                }
            }
        }
    }
}
