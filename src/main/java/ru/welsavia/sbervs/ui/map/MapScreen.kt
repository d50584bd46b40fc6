/*
 * Shows a map for an address passed in the argument bundle. The screen builds its presentation
 * model from that address and requests a GoogleMap from the map fragment asynchronously. It tells
 * the model when the map is ready. After that, model streams move the camera, add markers, show
 * error toasts, turn on the my-location layer and set the location button's visibility, while
 * toolbar and button clicks flow back into the model. The `map` field is assigned only in
 * onMapReady, so a binding that uses it before then fails as an uninitialized lateinit property.
 */
package ru.welsavia.sbervs.ui.map

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.view.visibility
import org.koin.standalone.StandAloneContext
import org.koin.standalone.get
import ru.welsavia.sbervs.PermissionsHelper
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.ui.common.Screen
import timber.log.Timber

class MapScreen(args: Bundle) : Screen<MapPm>(args), OnMapReadyCallback {

    companion object {
        private const val ARG_ADDRESS = "arg_address"

        /**
         * Stores the address under ARG_ADDRESS. providePresentationModel reads it with `!!`, so a
         * bundle without that key throws there.
         */
        fun newInstance(address: String): MapScreen {
            val args = Bundle()
            args.putString(ARG_ADDRESS, address)
            return MapScreen(args)
        }
    }

    private lateinit var map: GoogleMap

    override val screenLayout = R.layout.screen_map

    private val permissionsHelper: PermissionsHelper = get()


    override fun providePresentationModel(): MapPm {
        val koinContext = StandAloneContext.koinContext
        // The Koin property must be set before get() so the model definition can read the address.
        koinContext.setProperty("map_screen_address", args.getString(ARG_ADDRESS)!!)
        return koinContext.get()
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.screen_map_map)
            setNavigationIcon(R.drawable.ic_arrow_back)
            setNavigationOnClickListener { passTo(presentationModel.backAction.consumer) }
        }
        initMap()
        // The helper holds the activity from here until onDestroy clears it.
        permissionsHelper.setActivity(activity)
    }

    override fun onBindPresentationModel(view: View, pm: MapPm) {
        pm.cameraPosition.observable bindTo { map.animateCamera(it) }
        // Every emission adds another marker, and earlier markers stay on the map.
        pm.marker.observable bindTo { map.addMarker(createMarker(it)) }
        pm.error.observable bindTo { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
        view.findViewById<FloatingActionButton>(R.id.myLocation).apply {
            clicks() bindTo pm.showMyLocation.consumer
        }
        // Only true values get through. Enabling the location layer without permission throws
        // SecurityException, which is logged instead of crashing. The built-in controls are hidden
        // because the screen has its own location button.
        pm.permissions.observable.filter { it } bindTo {
            try {
                map.isMyLocationEnabled = true
                map.uiSettings.isMyLocationButtonEnabled = false
                map.uiSettings.isMapToolbarEnabled = false
                map.uiSettings.isZoomControlsEnabled = false
            } catch (e: SecurityException) {
                Timber.e(e)
            }
        }

        pm.locationButtonVisibility.observable bindTo view.findViewById<FloatingActionButton>(R.id.myLocation).visibility()
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionsHelper.setActivity(null)

    }

    override fun onMapReady(map: GoogleMap) {
        // The map is stored before `ready` is sent, so bindings triggered by it can use `map`.
        this.map = map
        presentationModel.ready.consumer.accept(Unit)
    }

    private fun initMap() {
        (activity as AppCompatActivity).supportFragmentManager
            .findFragmentById(R.id.map)
            .let { it as SupportMapFragment }
            .getMapAsync(this)
    }

    private fun createMarker(latLng: LatLng): MarkerOptions {
        return MarkerOptions()
            .position(latLng)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_round))
    }
}
