/*
 * A map model that marks the place found for a fixed address and can move the camera to the
 * device's own location. On each ready event it requests fine location permission, and the
 * resulting Boolean drives both permissions and the location button's visibility. Once ready and
 * the geocoded address have both arrived, it sets the marker and moves the camera there at zoom
 * 14. Each my-location tap starts a lookup unless one is still running, as tracked by
 * currentLocationInProgress. Failed lookups become a localized error message.
 */
package ru.welsavia.sbervs.ui.map

import android.Manifest.permission.ACCESS_FINE_LOCATION
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.Observables
import ru.welsavia.sbervs.PermissionsHelper
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.gateway.LocationGateway
import ru.welsavia.sbervs.system.ResourceHelper
import ru.welsavia.sbervs.ui.common.ScreenPm

class MapPm(
        private val address: String,
        private val locationGateway: LocationGateway,
        private val resourceHelper: ResourceHelper,
        private val permissionsHelper: PermissionsHelper
) : ScreenPm() {
    companion object {
        const val DEFAULT_ZOOM = 14f
    }

    val marker = State<LatLng>()
    val cameraPosition = State<CameraUpdate>()
    val error = Command<String>()
    val permissions = State(false)

    val locationButtonVisibility = State(false)

    private val currentLocationInProgress = State(false)

    override fun onCreate() {
        super.onCreate()

        // The permission check runs again on every ready event. The button is visible only while
        // the emitted flag is true.
        ready.observable
                .compose(
                        permissionsHelper.ensure(
                                ACCESS_FINE_LOCATION
                        )
                )
                .doOnNext(permissions.consumer)
                .subscribe(locationButtonVisibility.consumer)
                .untilDestroy()

        // Ignore clicks while a location request is still running
        showMyLocation.observable
            .withLatestFrom(currentLocationInProgress.observable.startWith(false), BiFunction { t: Unit, inProgress: Boolean -> Pair(t, inProgress) })
            .filter { !it.second }
            .map { it.first }
            .subscribe {
                // The flag is raised before the lookup subscribes, so a second tap that arrives in
                // between is already filtered out.
                currentLocationInProgress.consumer.accept(true)

                getCurrentLocation()
            }
            .untilDestroy()


        // The address lookup subscribes in onCreate, but nothing is shown until ready has also
        // emitted. A later ready re-emits the last location and moves the camera back to it. An
        // error ends this stream for good.
        Observables.combineLatest(
                ready.observable,
                locationGateway.getLocationFromAddress(address)

        )
                .subscribe({ (_, location) ->
                    marker.consumer.accept(location)

                    cameraPosition.consumer.accept(
                            CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM)
                    )
                }, { error ->
                    this.error.consumer.accept(
                            resourceHelper.getString(R.string.screen_map_place_not_found)
                    )
                })
                .untilDestroy()
    }

    val ready = Action<Unit>()

    val showMyLocation = Action<Unit>()

    /**
     * doFinally clears the flag on success, on error or on disposal, so later taps work again.
     */
    private fun getCurrentLocation() {
        locationGateway.currentLocation()
            .doOnSubscribe { currentLocationInProgress.consumer.accept(true) }
            .doFinally { currentLocationInProgress.consumer.accept(false) }
            .subscribe({ location ->

                cameraPosition.consumer.accept(
                        CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM)
                )

            }, {
                error.consumer.accept(resourceHelper.getString(
                        R.string.screen_map_current_location_not_found
                ))
            })
            .untilDestroy()
    }
}
