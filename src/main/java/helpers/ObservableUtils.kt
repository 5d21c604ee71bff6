/*
 * Runs an observable's work on the IO scheduler and delivers its results on the Android main
 * thread.
 */
package helpers

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object ObservableUtils {
    fun <T> applySchedulers(observable: Observable<T>): Observable<T> =
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
