package ru.welsavia.sbervs.gateway

import com.google.android.gms.maps.model.LatLng
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider
import ru.welsavia.sbervs.domain.map.AddressNotFoundException

class LocationGateway(private val locationProvider: ReactiveLocationProvider) {

    /**
     * The last known device location; fails with NoSuchElementException when there is none.
     */
    fun currentLocation(): Single<LatLng> = locationProvider.lastKnownLocation
        .firstOrError()
        .map { LatLng(it.latitude, it.longitude) }
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * The first geocoder match for the address; fails with AddressNotFoundException when there is
     * none.
     */
    fun getLocationFromAddress(address: String): Observable<LatLng> = locationProvider
        .getGeocodeObservable(address, 1)
        .map { addresses -> addresses.firstOrNull() ?: throw AddressNotFoundException() }
        .map { LatLng(it.latitude, it.longitude) }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}
