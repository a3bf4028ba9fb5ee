/*
 * Shows the details of the timetable item selected in the shared CalendarViewModel: times, title,
 * staff cards, remote-joining details, a video thumbnail and a map with a walking route from the
 * user to the destination. Each change of selectedItem runs showItem, which fills the views and
 * passes the item's locations on to ShowItemObserver through the building data. Location flows
 * from a GoogleApiClient connection: onConnected starts fused updates, onLocationChanged posts
 * them into positions, and the positions observer set up in onMapReady asks GoogleRouteWebService
 * for a route that populateMap draws. The hosted MapView gets its lifecycle calls forwarded by
 * hand. Location updates stop on pause and resume on the next connection.
 */
package uk.ac.mitedor.timetables2.view

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager

import coil.Coil
import coil.api.load
import coil.request.LoadRequestBuilder
import coil.transform.CircleCropTransformation

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil

import kotlinx.android.synthetic.main.fragment_view_event.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import uk.ac.mitedor.timetables2.FullscreenVideoActivity
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.data.google.GoogleRoute
import uk.ac.mitedor.timetables2.model.BuildingViewModel
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.model.TimetableItem
import uk.ac.mitedor.timetables2.model.VideoViewModel
import uk.ac.mitedor.timetables2.retrofit.GoogleRouteWebService
import uk.ac.mitedor.timetables2.util.DateFormat
import uk.ac.mitedor.timetables2.util.ImageUrlProvider
import uk.ac.mitedor.timetables2.util.recurseTreeRemoveOverlay

/**
 * Implements the map-ready, GoogleApiClient connection and LocationListener callbacks. Of the
 * LocationListener methods only onLocationChanged does work, and it is called from the fused
 * location callback.
 */
class ViewEventFragment: Fragment(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Root view inflated in onCreateView; the transition listener, the click listeners and
     * showItem all read child views through it.
     */
    private lateinit var layout:ViewGroup

    /**
     * Created in onActivityCreated, so updateRoute must not run before that point.
     */
    private lateinit var routeService: GoogleRouteWebService
    private var item: TimetableItem? = null
    /**
     * Request code used by both the rationale panel's button and the direct permission request.
     */
    private val permissionReadMapRequest = 1
    /**
     * Currently drawn route line. Null means no route is drawn, which makes the positions observer
     * request a fresh route instead of testing whether the user is still on the path.
     */
    internal var polyLine: Polyline? = null
    /**
     * Assigned only in onMapReady; showItem checks isInitialized before removing markers from it.
     */
    internal lateinit var map:GoogleMap
    private lateinit var viewModel: CalendarViewModel
    private lateinit var buildingViewModel: BuildingViewModel
    private lateinit var videoViewModel: VideoViewModel
    private lateinit var pref: SharedPreferences
    /**
     * Latest fix posted by onLocationChanged. Its previous value is only used to log how far the
     * user moved.
     */
    internal val location = MutableLiveData<Location?>()

    /**
     * Used to remember which markers have been added to the map,
     * necessary for deleting them when they are no longer necessary.
     */
    internal var markers = ArrayList<Marker>()

    /**
     * Map to store last updated positions for both user and destination.
     * user - The user's current position according to the last update of
     * location proovider services.  _Nullable_
     */
    internal val positions = MutableLiveData<Pair<Location?, LatLng?>>()
    /**
     * Update interval in milliseconds.
     */
    private val updateInterval = 5000L
    /**
     * The fastest interval an update is allowed to occour.
     */
    private val fastestInterval = 5000L

    /**
     * Null until permission is known. It is built here when permission was already granted, or by
     * the permissionResult observer once it is granted; only the observer connects it at once.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Kept so that onPause can remove the same callback that trackLocation registered.
     */
    private var locationCallback: LocationCallback? = null
    /**
     * Reset to zero by showItem when a previous item's markers are cleaned up.
     */
    private var distChange = 0.0f

    /**
     * Bounds of the last route drawn by populateMap; doZoom prefers them over a box around the two
     * points.
     */
    private var routeBounds: LatLngBounds? = null
    private var lastPos = LatLng(0.0, 0.0)
    /**
     * True between onResume and onPause.
     */
    private var watchChanges = true
    /**
     * Marker options queued while the map is not ready. onMapReady adds each one and records the
     * result in markers.
     */
    internal val unAddedMarkers = ArrayList<MarkerOptions>()
    /**
     * Set by showItem and read when the enter transition ends, so the badge shown after the
     * animation matches the item.
     */
    private var showEventInfoBadge = false


    /**
     * Destination last passed to the route service by updateRoute.
     */
    private var previousDestination:LatLng? = null
    /**
     * Set to null in onDestroyView so that later forwarded lifecycle calls skip the destroyed map
     * through the safe call.
     */
    private var eventMap: MapView? = null

    /**
     * Builds the shared-element enter transition and keeps the preferences and the fragment-scoped
     * VideoViewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The platform move transition animates shared views from their old positions to their
        // places in this layout.
        val transition = TransitionInflater
                .from(context)
                .inflateTransition(android.R.transition.move)

        transition.addListener(object:Transition.TransitionListener{
            // The detail views are made visible only when the move animation ends, and the badge
            // only if showItem found a clash or back-to-back item.
            override fun onTransitionEnd(transition: Transition) {
                Log.d("TRANSITION", "end")
                Log.d("TRANSITION", "Visibility.visible = ${layout.eventTitle2.visibility == VISIBLE}")
                layout.eventTitle2.visibility = VISIBLE
                layout.startTime2.visibility = VISIBLE
                layout.endTime2.visibility = VISIBLE
                layout.locationsList.visibility = VISIBLE
                layout.eventInfoBadge2.visibility = if(showEventInfoBadge) VISIBLE else GONE

                // On API 29 and above, runs recurseTreeRemoveOverlay over the activity's whole
                // content view after the transition.
                if(Build.VERSION.SDK_INT >= 29){
                    activity?.findViewById<ViewGroup>(android.R.id.content)?.recurseTreeRemoveOverlay()
                }

            }

            override fun onTransitionResume(transition: Transition) {
                Log.d("TRANSITION", "resume")
            }

            override fun onTransitionPause(transition: Transition) {
                Log.d("TRANSITION", "pause")
            }

            override fun onTransitionCancel(transition: Transition) {
                Log.d("TRANSITION", "cancel")
            }

            override fun onTransitionStart(transition: Transition) {
                Log.d("TRANSITION", "start")
            }
        })

        // Holds the "seenExpandTooltip" and "seenMultipleTooltip" flags, so each tooltip stays
        // hidden after one tap.
        pref = PreferenceManager.getDefaultSharedPreferences(requireContext())

        sharedElementEnterTransition = transition
        // Scoped to this fragment, unlike the building and calendar models, which are scoped to
        // the activity and so shared with anything else that asks the activity for them.
        videoViewModel = ViewModelProviders.of(this).get(VideoViewModel::class.java)

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        layout = inflater.inflate(R.layout.fragment_view_event, container, false) as ViewGroup
        // The rationale panel's accept button asks for fine location again and hides the panel.
        // The result goes to the activity, and this fragment hears it through
        // viewModel.permissionResult.
        layout.locationRequest.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), permissionReadMapRequest)
                requireView().permReqRationale.visibility = GONE
            }
        })

        // Cancel only hides the panel and makes no request.
        layout.locationCancel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                requireView().permReqRationale.visibility = GONE
            }
        })

        // MapView needs its lifecycle forwarded. It gets onCreate here, then onResume, onPause,
        // onDestroy (with the view), onSaveInstanceState and onLowMemory below.
        eventMap = layout.findViewById(R.id.eventMap)
        eventMap?.onCreate(savedInstanceState)
        return layout;
    }

    // Make sure to call the MapView.onLowMemory() method.
    override fun onLowMemory() {
        super.onLowMemory()
        eventMap?.onLowMemory()
    }

    /**
     * The view exists by this point, so the requireView calls below are valid.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both models are taken from the activity, so the selected item and building data are the
        // instances other screens of that activity use.
        buildingViewModel = ViewModelProviders.of((activity as AppCompatActivity)).get(BuildingViewModel::class.java)
        viewModel = ViewModelProviders.of((activity as AppCompatActivity)).get(CalendarViewModel::class.java)
        (activity as AppCompatActivity).supportActionBar?.title = "Event Details"

        val item = viewModel.selectedItem.value

        // Must be created before any positions update can reach updateRoute.
        routeService = GoogleRouteWebService(requireContext())

        // Set the map
        eventMap?.getMapAsync(this)

        // Without permission, this observes permissionResult. A true result enables the
        // my-location layer, then builds and connects the client, so onConnected starts tracking.
        if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            viewModel.permissionResult.observe(viewLifecycleOwner, Observer<Boolean>{b ->
                if(b == true){
                    map.isMyLocationEnabled = true
                    googleApiClient = GoogleApiClient.Builder(requireContext())
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build()
                    googleApiClient?.connect()
                }
            })
            // Shows the in-layout rationale panel when the system says an explanation is due;
            // otherwise it asks straight away.
            if(ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
                // Show permission rationale

                requireView().findViewById<ConstraintLayout>(R.id.permReqRationale).visibility = VISIBLE
            } else {
                ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), permissionReadMapRequest)
            }

        } else{
            // Permission is already granted, so the client is built but not connected here.
            // onResume, which follows, connects it.
            googleApiClient = GoogleApiClient.Builder(requireContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build()
        }

        // Bound to the view lifecycle, so each new selection re-renders the screen only while the
        // view exists.
        viewModel.selectedItem.observe(viewLifecycleOwner, Observer<TimetableItem>{ item ->
            showItem(item)

        })

        // Toggles the map height between 230dp and 500dp by comparing the current pixel height to
        // 500dp. At density 2.0, a height of exactly 1000px shrinks to 460px; any other height
        // grows to 1000px.
        layout.expandBtn.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(layout.eventMainLayout)
                if(layout.eventMap.height == (500 * resources.displayMetrics.density).toInt()){
                    Log.d("SCALE","Ensmallifying")
                    // ensmallify
                    constraintSet.constrainHeight(layout.eventMap.id, (230 * resources.displayMetrics.density).toInt())
                    // reScaleMap refits the camera after a short delay, because the map is not
                    // redrawn for the new size on its own.
                    reScaleMap()
                } else{
                    Log.d("SCALE", "Enbiggening")
                    // Enbiffify
                    constraintSet.constrainHeight(layout.eventMap.id, (500 * resources.displayMetrics.density).toInt())
                    reScaleMap()
                }
                // Must be called before applyTo so that the height change is animated rather than
                // applied instantly.
                TransitionManager.beginDelayedTransition(layout)
                constraintSet.applyTo(layout.eventMainLayout)
            }
        })

        // The expand tooltip shows until it is tapped once; the tap saves the flag with apply,
        // which writes asynchronously.
        if(!pref.getBoolean("seenExpandTooltip", false)){
            requireView().findViewById<TextView>(R.id.expandMaptooltip).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.expandMaptooltip).setOnClickListener(object:View.OnClickListener{
                override fun onClick(view: View?) {
                    requireView().findViewById<TextView>(R.id.expandMaptooltip).visibility = View.GONE
                    with(pref.edit()){
                        putBoolean("seenExpandTooltip", true)
                        apply()
                    }
                }
            })
        }

    }

    /**
     * Rescales the map to fit within the bounds of the current route.
     * Called after the container on which the map is drawn is resized as the map isn't redrawn.
     */
    private fun reScaleMap(){
        // Acts only when positions holds both a user location and a destination. The 250ms delay
        // gives the resized map time to lay out before the camera fits the bounds.
        positions.value?.let {
            it.first?.let{ loc ->
                it.second?.let{ dest ->
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(250)
                        doZoom(dest, loc)
                    }
                }
            }
        }
    }

    /**
     * Centre and zoom the map around the given locations
     */
    internal fun doZoom(latlng:LatLng, loc:Location){
        // Pads the bounds by 45dp, for example 90px at density 2.0. The route's bounds win over
        // the two-point box once a route has been drawn.
        if(routeBounds != null){
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds!!, (45 * resources.displayMetrics.density).toInt()))
        }else{

            // The box is the smallest one that contains the destination and the user's position.
            val bounds = LatLngBounds.builder()
                    .include(latlng)
                    .include(LatLng(loc.latitude, loc.longitude))
                    .build()
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (45 * resources.displayMetrics.density).toInt()))
        }
    }

    /**
     * Set up user location tracking.
     */
    private fun trackLocation(){
        // High accuracy with a 5 s interval and fastest interval, and a 5 m smallest displacement,
        // so updates come at most every 5 s and only after a move of at least 5 m.
        val request = LocationRequest()
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        request.interval = updateInterval
        request.fastestInterval = fastestInterval
        request.smallestDisplacement = 5.0f

        // Permission is checked again because requesting fused updates requires it, even though
        // the client is only built once permission is known.
        if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            LocationServices.getFusedLocationProviderClient(requireContext())
                .requestLocationUpdates(request, object : LocationCallback() {
                    override fun onLocationResult(lr: LocationResult) {
                        // Passes fused results into onLocationChanged, so both location sources
                        // share one path.
                        onLocationChanged(lr.lastLocation)
                    }
                }.also { locationCallback = it }, null)
        }
    }
    /**
     * Null fixes are ignored. postValue delivers to observers later on the main thread, so the
     * positions observer sees the new pair after this method returns.
     */
    override fun onLocationChanged(loc: Location?) {
        if(loc != null){

            Log.d("POS", "Moved distance: ${location.value?.distanceTo(loc)}")
            location.postValue(loc)
            positions.value?.let {
                // We've updated the location, but not the destination, so copy the old destination into new pair.
                positions.postValue(it.copy(first = loc))
            } ?: run {
                // With no pair yet, the destination half starts as null, and the observer does
                // nothing until a destination is added.
                positions.postValue(Pair(loc, null))
            }
        }

    }

    /**
     * Runs on every connection, including the reconnect in onResume after onPause disconnected, so
     * tracking restarts each time.
     */
    override fun onConnected(bundle: Bundle?) {
        trackLocation()
    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(conresult: ConnectionResult) {
    }

    /**
     * A null item changes nothing except releasing the postponed enter transition at the end.
     */
    private fun showItem(item: TimetableItem?){
        // If we're redisplaying, cleanup.
        item?.let {
            // When an earlier item left markers, they are removed along with the route line, and
            // the destination half of positions is cleared so the observer stops routing to the
            // old place.
            for (m in markers) {
                if (this::map.isInitialized) {
                    m.remove()
                    polyLine?.let {
                        it.remove()
                        polyLine = null
                    }
                    positions.value.let {
                        positions.postValue(Pair(it?.first, null))
                    }
                }
                distChange = 0.0f
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(53.4046927, -2.9670499), 14.0f))
            }

            // The title falls back to activityName when activityDescription is empty.
            requireView().noItemText.visibility = GONE
            requireView().startTime2.text = item.startTime
            requireView().endTime2.text = item.endTime
            requireView().eventTitle2.text = if (item.activityDescription.isEmpty()) item.activityName else item.activityDescription
            requireView().moduleDesc.text = item.moduleDescription

            // Transition stuff
            requireView().eventTitle2.transitionName = "et-${item.uniqueId}"
            // A prefix plus uniqueId gives each view a transition name that differs from item to
            // item.
            requireView().startTime2.transitionName = "st-${item.uniqueId}"
            requireView().endTime2.transitionName = "end-${item.uniqueId}"
            requireView().locationsList.transitionName = "loc-${item.uniqueId}"
            requireView().eventInfoBadge2.transitionName = "eib-${item.uniqueId}"

            // The badge shows for back-to-back or clashing items. When both flags are true, the
            // clash text and the selected state win.
            showEventInfoBadge = item.isB2B || item.isClash
            requireView().eventInfoBadge2.visibility = if (item.isB2B || item.isClash) VISIBLE else GONE

            if (item.isClash) {
                requireView().eventInfoBadge2.text = getString(R.string.clashLecture)
                requireView().eventInfoBadge2.isSelected = true
            } else requireView().eventInfoBadge2.text = getString(R.string.backToBack)


            requireView().dateText2.text = DateFormat.dayDateMonthYear(item.date)

            // Leaves markers empty before the new item's locations are handled.
            for (m in markers) {
                m.remove()
            }
            markers.clear()


            // The expand tooltip is pointless with no physical location, so it is hidden when
            // every location is virtual or there are none.
            if (item.locations.isEmpty() || item.locations.all { it.isVirtual }) {
                requireView().expandMaptooltip.visibility = View.GONE
            }

            // Code for adding staff members to the card. Cards of an earlier item are removed first.
            layout.staffList.removeAllViews()
            // staffList2 exists only in some layouts. When it is present, cards alternate, with
            // even indices going to staffList and odd ones to staffList2; three academics put
            // indices 0 and 2 in the first list and 1 in the second.
            layout.findViewById<ViewGroup?>(R.id.staffList2)?.removeAllViews()
            // The header is shown only when academics is non-null and non-empty.
            requireView().staffDetailsHeader.visibility = if((item.academics?.size ?: 0) != 0)  VISIBLE else GONE
            item.academics?.forEachIndexed { i,  s ->
                val card = if(layout.findViewById<View>(R.id.staffList2) != null) {
                    if(i % 2 == 0) {
                        layoutInflater.inflate(R.layout.academic,
                                layout.findViewById(R.id.staffList),
                                false) as ViewGroup
                    } else {
                        layoutInflater.inflate(R.layout.academic,
                                layout.findViewById(R.id.staffList2),
                                false) as ViewGroup
                    }
                } else {
                    layoutInflater.inflate(R.layout.academic,
                            layout.findViewById(R.id.staffList),
                            false) as ViewGroup
                }

                // Each inflated card gets a fresh id, so cards made from the same layout don't
                // share one.
                card.id = View.generateViewId()

                card.findViewById<TextView>(R.id.staffName).text = s.fullName
                card.findViewById<TextView>(R.id.staffEmail).text = s.email
                // Splits the number into groups of four, three and the rest. For example
                // "01234567890" becomes "0123 456 7890"; strings shorter than seven characters
                // don't match and stay unchanged.
                card.findViewById<TextView>(R.id.staffPhone).text = s.phoneNumber.replace(Regex("(....)(...)(.*)"), "$1 $2 $3")
                // A photo is requested only when there is an email to build the URL from. Coil
                // crops it to a circle and falls back to the silhouette drawable on error.
                if(s.email.isNotEmpty()) {
                    card.findViewById<ImageView>(R.id.staffPhoto).let { imageView ->
                        val url = ImageUrlProvider.makeImageUrl(s.email, true, true)
                        val imageLoader = Coil.loader()
                        val request = LoadRequestBuilder(imageView.context, imageLoader.defaults)
                                .data(url)
                                .target(imageView)
                                .error(R.drawable.silhoutte)
                                .transformations(CircleCropTransformation())
                                .build()
                        imageLoader.load(request)
                    }
                }
                if(layout.findViewById<View>(R.id.staffList2) != null) {
                    if(i % 2 == 0) {
                        layout.staffList.addView(card)
                    } else {
                        layout.staffList2.addView(card)
                    }
                } else layout.staffList.addView(card)
            }

            if (item.isRemote) {
                requireView().remoteDetails.visibility = VISIBLE
                requireView().imageView8.isSelected = true
                // The comparison with false is true for both a null and an empty remoteText1.
                if (item.remoteText1?.isEmpty() != false) {
                    // No text to display.
                    requireView().remoteInfo.visibility = GONE
                } else {
                    // We have text to display.
                    requireView().remoteInfo.visibility = VISIBLE
                    requireView().remoteInfo.text = item.remoteText1
                }

                // RemoteUrlClickListener is given the item and this fragment.
                requireView().remoteLink.setOnClickListener(RemoteUrlClickListener(item, this))
                // The code is shown in parentheses, so an auth of "abc" reads "(abc)"; null or
                // blank clears the field.
                if (!item.auth.isNullOrBlank()) {
                    requireView().remoteCode.text = "(${item.auth})"
                } else {
                    // Don't show the code if we don't have the code! ;-)
                    requireView().remoteCode.text = ""
                }

            } else {
                requireView().remoteDetails.visibility = GONE

                requireView().imageView16.visibility = GONE
            }


            // A non-empty streamId shows the thumbnail. Otherwise the player is hidden, with an
            // animation only if it was visible.
            item.streamId.let{ id ->
                if (id != null && id.isNotEmpty()) {
                    loadStream(id)
                } else
                // See if we have a stream showing.
                    with (requireView().exoPlayer) {
                        if (visibility == VISIBLE) {
                            TransitionManager.beginDelayedTransition(layout as ConstraintLayout)
                            layout.exoPlayer.visibility = GONE
                        }
                    }

            }
            // Cleared so that rows from an earlier item do not remain.
            requireView().locationsList.removeAllViews()

            // The map group shows only when the item has locations. One location hides the
            // "multiple" label; more than one shows the multiple-locations tooltip until it is
            // dismissed once.
            if (item.locations.isNotEmpty()) {
                layout.mapGroup.visibility = VISIBLE
                if (item.locations.size == 1) {
                    // Hide the "Multiple locations" TextView
                    requireView().multipleLocations.visibility = GONE
                } else if(!pref.getBoolean("seenMultipleTooltip", false)){
                    requireView().multipleTooltip.visibility = View.VISIBLE

                    requireView().multipleTooltip.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            requireView().multipleTooltip.visibility = View.GONE
                            with(pref.edit()) {
                                putBoolean("seenMultipleTooltip", true)
                                apply()
                            }
                        }
                    })
                }

                // Passes the item and this fragment to ShowItemObserver on each emission of the
                // building data.
                buildingViewModel.buildings(requireContext()).observe(viewLifecycleOwner, ShowItemObserver(item, this))

            } else {
                layout.mapGroup.visibility = GONE
            }
        }
        // Also reached for a null item, so a postponed enter transition is released once the views
        // are filled.
        startPostponedEnterTransition()
    }

    /**
     * Shows the stream thumbnail at 140dp tall. The image URL is the video_thumbnail_url format
     * string with the stream id substituted.
     */
    private fun loadStream(id: String){
        TransitionManager.beginDelayedTransition(layout as ConstraintLayout)
        with(layout.exoPlayer) {
            visibility = VISIBLE
            layoutParams.height = (140 * this@ViewEventFragment.resources.displayMetrics.density).toInt()
            val url = getString(R.string.video_thumbnail_url)
            val imgUrl: String = String.format(url, id)
            load(imgUrl)
        }

        // setup a click listener for the thumbnail
        layout.exoPlayer.setOnClickListener(object : View.OnClickListener {
            // Full-screen playback always starts paused at position 0. Both the intent extras and
            // the shared VideoViewModel are reset so that they agree.
            override fun onClick(view: View?) {
                // The user may want to watch full-screen so launch FullscreenVideoActivity.
                val intentVidPlay = Intent(this@ViewEventFragment.context, FullscreenVideoActivity::class.java)
                intentVidPlay.putExtra("streamId", id)

                // Whenever we switch to full-screen video activity, we want to force it to load from the beginning.
                intentVidPlay.putExtra("position", 0)
                intentVidPlay.putExtra("playing", false)

                videoViewModel.playing.postValue(false)
                videoViewModel.position.postValue(0)

                startActivity(intentVidPlay)
            }
        })
    }

    /**
     * Adds the queued markers, sets the starting camera and enables the my-location layer only if
     * permission is held. Any exception while loading the style is ignored and the default style
     * stays.
     */
    override fun onMapReady(gMap: GoogleMap) {
        map = gMap
        // Add any markers that we couldn't add when the map wasn't yet ready.
        for (m in unAddedMarkers) markers.add(map.addMarker(m))

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(53.4046927, -2.9670499), 14.0f))
        if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            map.isMyLocationEnabled = true
        }

        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            map.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            requireContext(), R.raw.map_style))

        } catch (e: Exception) {
            // The style could not be applied.
        }

        // With both points and permission, this requests a route when none is drawn, or when the
        // user has strayed from the drawn line. Without permission, or with only a destination, it
        // centres on the destination at zoom 14.
        positions.observe(viewLifecycleOwner, object: Observer<Pair<Location?, LatLng?>>{
            override fun onChanged(pair: Pair<Location?, LatLng?>) {
                Log.d("POS", "positions updated, $pair")
                if(pair.first != null && pair.second != null){
                    if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                        if(polyLine == null){
                            updateRoute(pair)
                        } else{
                            // If we're not on the path, work out the new route.
                            val x = LatLng(pair.first!!.latitude, pair.first!!.longitude)
                            // Uses a geodesic test with a 50 m tolerance: 30 m off the line keeps
                            // the current route, while 80 m requests a new one.
                            if(!PolyUtil.isLocationOnPath(x, polyLine!!.points, true, 50.0)){
                                updateRoute(pair)
                            }
                        }


                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(pair.second!!, 14.0f))

                    }
                }else if(pair.second != null){
                    Log.d("ANIM", "Animate camera!")
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(pair.second!!, 14.0f))
                }
            }
        })
        item?.let {
            if(it.locations.isNotEmpty()){
                it.locations.first()
            }
        }
    }

    /**
     * Updates the destination and origin of the route to trace and tracks changes in the user location
     * during times when changes are dispatched from the location provider services.
     * Makes a request to `GoogleRouteWebService` and mostly relinquishes control to it.
     */
    private fun updateRoute(pair: Pair<Location?, LatLng?>){
        // The origin falls back to 0,0 for a missing location, but the positions observer calls
        // this only when both points are present. populateMap runs on each route the service
        // emits.
        previousDestination = pair.second!!
        val origin = LatLng(pair.first?.latitude ?: 0.0, pair.first?.longitude ?: 0.0)
        routeService.getRoute(origin, pair.second!!).observe(viewLifecycleOwner, object : Observer<GoogleRoute>{
            override fun onChanged(route: GoogleRoute) {
                populateMap(route)
            }
        })
    }

    /**
     * Takes a Google route object and manipulates the map to render that route.
     * Sets the duration and distance text info views below the map to match the route.
     */
    private fun populateMap(route: GoogleRoute){
        // Runs on the main thread and uses only the first route's first leg. A leg under 500 m
        // shows exact metres, such as "6 mins (420m)"; otherwise the service's distance text is
        // shown.
        GlobalScope.launch(Dispatchers.Main) {
            route.routes?.let {

                if (it.isNotEmpty() && it[0].legs.isNotEmpty()) {
                    val leg = it.first().legs.first()
                    if(leg.distance.value < 500){
                        requireView().walkInfo.text = leg.duration.text + " (" + leg.distance.value + "m)"
                    }
                    else requireView().walkInfo.text = leg.duration.text + " (" + leg.distance.text + ")"
                    it.first().legs.first().distance



                    // The old line is removed before the new one is added, so only one route is
                    // ever drawn.
                    polyLine?.let {
                        it.remove()
                    }
                    val points = ArrayList<LatLng>()
                    // The step polylines are decoded and joined in order to form the whole leg's
                    // line.
                    for (s in it[0].legs[0].steps) {
                        points.addAll(PolyUtil.decode(s.polyline.points))
                    }
                    val polyOptions = PolylineOptions().addAll(points).color(ContextCompat.getColor(requireContext(), R.color.map_line))
                    polyLine = map.addPolyline(polyOptions)
                    // The route's northeast and southwest corners become routeBounds, which doZoom
                    // reuses after the map is resized.
                    val bounds = LatLngBounds.Builder()
                            .include(LatLng(it[0].bounds.northeast.lat, it[0].bounds.northeast.lng))
                            .include(LatLng(it[0].bounds.southwest.lat, it[0].bounds.southwest.lng))
                    routeBounds = bounds.build()
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, (45 * resources.displayMetrics.density).toInt()))
                }
            }
        }
    }

    /**
     * Forwards the resume to the MapView and reconnects a client that exists but is disconnected,
     * which leads back to onConnected and trackLocation.
     */
    override fun onResume() {
        super.onResume()
        eventMap?.onResume()
        watchChanges = true
        if (googleApiClient != null && !googleApiClient!!.isConnected) {
            googleApiClient?.connect()
        }
    }

    override fun onPause() {
        super.onPause()
        eventMap?.onPause()
        // Updates stop and the client disconnects on pause; onResume reconnects, and onConnected
        // then starts tracking again.
        locationCallback?.let { LocationServices.getFusedLocationProviderClient(requireContext()).removeLocationUpdates(it) }
        googleApiClient?.disconnect()
        watchChanges = false
    }

    /**
     * Destroys the map together with the view. Clearing the reference stops later forwarded calls
     * from touching a destroyed MapView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        eventMap?.onDestroy()
        eventMap = null

    }

    /**
     * Forwards the saved state so that the MapView can restore it in its onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        eventMap?.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.

         * @return A new instance of fragment ViewEventFragment.
         */

        @JvmStatic
        fun newInstance(): ViewEventFragment{
            return ViewEventFragment()
        }
    }

    /**
     * The LocationListener provider callbacks do nothing, because location arrives through the
     * fused callback instead.
     */
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}

}
