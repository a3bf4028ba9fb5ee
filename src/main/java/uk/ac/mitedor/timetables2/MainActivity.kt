/*
 * Hosts the app's navigation graph, side drawer and search bar, and ties them to an
 * activity-scoped CalendarViewModel whose selected day, selected month and calendar visibility set
 * the toolbar title. onCreate wires navigation, the banner message, the offline indicator and the
 * drawer header. onResume checks for an account of type uk.ac.mitedor: without one it opens the
 * login screen, and with one it runs one-time setup that sends the auth token to a paired
 * wearable, starts account sync, and fills the header photo and counts. A timestamp written on
 * pause decides on resume whether the calendar jumps back to today. Logout clears the local
 * database and accounts and resets the setup flag, so the next resume repeats the account check.
 */
package uk.ac.mitedor.timetables2

import android.accounts.AccountManager
import android.app.SearchManager
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.observe
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.preference.PreferenceManager
import androidx.transition.TransitionManager
import coil.api.load
import coil.transform.CircleCropTransformation
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.ac.mitedor.timetables2.alarms.DailyAlarm
import uk.ac.mitedor.timetables2.factory.OfflineViewModelFactory
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.model.OfflineViewModel
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.retrofit.NotificationWebService
import uk.ac.mitedor.timetables2.retrofit.TimetablesWebService
import uk.ac.mitedor.timetables2.service.MessagingService
import uk.ac.mitedor.timetables2.syncadapter.TimetableCalendarSyncAdapter
import uk.ac.mitedor.timetables2.util.DateFormat
import uk.ac.mitedor.timetables2.util.ImageUrlProvider
import uk.ac.mitedor.timetables2.util.NotificationMarshaller
import uk.ac.mitedor.timetables2.util.forEachChild
import uk.ac.mitedor.timetables2.util.sameDayAs
import uk.ac.mitedor.timetables2.util.setStartOfDay

class MainActivity : AppCompatActivity() {

    private lateinit var pref: SharedPreferences
    /**
     * Set only once onResume has found an account and started the account-dependent work; logout
     * clears it so the next resume checks again.
     */
    private var setup = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var navController: NavController
    // Added on each resume and removed on pause, so only one is ever registered.
    private var destinationListener: NavController.OnDestinationChangedListener? = null
    private lateinit var header: ViewGroup
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Assigned in onCreateOptionsMenu and uninitialised until then, which is why the resume-time
     * destination listener checks isInitialized before touching it.
     */
    lateinit var searchView: SearchView

    /**
     * Built by OfflineViewModelFactory with this activity and scoped to the activity's lifecycle
     * by the viewModels delegate.
     */
    private val offlineViewModel: OfflineViewModel by viewModels { OfflineViewModelFactory(this) }
    lateinit var calViewModel: CalendarViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        pref = PreferenceManager.getDefaultSharedPreferences(this)


        // Version of the last dismissed banner message, or -1 if none is stored. It is a local var
        // captured by the listeners below, and the close button updates it so the destination
        // listener stops re-showing the banner during this session.
        var lastMessage = pref.getInt("update", -1)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        //Get navigation controller from nav fragment
        navController = findNavController(R.id.fragment3)
        // Added once for the activity's lifetime, unlike the listener added in onResume. It
        // reports each screen to analytics by its label and hides the banner on any screen but the
        // calendar. Returning to the calendar shows the banner again while lastMessage differs
        // from highestMessage, e.g. lastMessage 2 against highestMessage 4.
        navController.addOnDestinationChangedListener(object: NavController.OnDestinationChangedListener {
            override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?){
                // Destinations without a label are reported as Unknown.
                val newTitle : String = destination.label?.toString() ?: "Unknown"
                Log.d("TRACK", newTitle)
                firebaseAnalytics.setCurrentScreen(this@MainActivity, newTitle, newTitle)
                if(destination.id != R.id.calContainerFragment && this@MainActivity.welcomeBackHeader.visibility == View.VISIBLE){
                    this@MainActivity.welcomeBackHeader.visibility = View.GONE
                }else{
                    if(lastMessage != highestMessage) {
                        if (destination.id == R.id.calContainerFragment) {
                            this@MainActivity.welcomeBackHeader.visibility = View.VISIBLE
                        }
                    }
                }
            }
        })

        setSupportActionBar(mainToolbar)

        // Scoped to this activity, so fragments that ask the activity's provider get the same
        // instance and share its selection state.
        calViewModel = ViewModelProviders.of(this).get(CalendarViewModel::class.java)
        // When the month grid is hidden, the title shows the selected day; when it is visible, the
        // title shows the selected month. Either branch does nothing while its source value is
        // still null.
        calViewModel.calendarVisibility.observe(this, Observer { v ->
            if(v != View.VISIBLE) {
                val calendar = calViewModel.selectedDay.value
                if(calendar != null){
                    monthTitle = DateFormat.dayDateMonth(calendar)
                    supportActionBar?.title = monthTitle
                }
            }else {
                val calendarDay = calViewModel.selectedMonth.value
                if (calendarDay != null) {
                    val c: Calendar = Calendar.getInstance()
                    // Day 1 is set before the month so that, on the 31st, moving to a 30-day month
                    // cannot roll the lenient Calendar into the following month.
                    c.set(Calendar.DAY_OF_MONTH, 1)
                    // Calendar.MONTH is zero-based while the selected month is one-based, so month
                    // 3 becomes 2 and formats as March followed by the year.
                    c.set(Calendar.MONTH, calendarDay.month - 1)
                    c.set(Calendar.YEAR, calendarDay.year)
                    val sf: SimpleDateFormat = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
                    monthTitle = sf.format(c.time)
                    supportActionBar?.title = monthTitle
                }
            }
        })

        // Hides the banner for users who have already closed it, but the block below can still
        // show it when a newer message is pending.
        if(pref.getBoolean("seenWelcome", false)){
            welcomeBackHeader.visibility = View.GONE
        }

        // Tapping the banner body stores version 2. Since 2 is below highestMessage, the check
        // below shows the banner again on the next launch.
        welcomeBackHeader.setOnClickListener {
            closeMessage(2)
        }

        // Runs only while the stored version is below highestMessage, e.g. -1 on a fresh install.
        // autoLinkMask is cleared so automatic link detection does not replace the HTML anchors,
        // which LinkMovementMethod makes clickable.
        if(lastMessage < highestMessage) {
            welcomeBackHeader.findViewById<TextView>(R.id.textView9).autoLinkMask = 0
            welcomeBackHeader.findViewById<TextView>(R.id.textView8).text = "Coronavirus and Campus Safety"
            welcomeBackHeader.findViewById<TextView>(R.id.textView9).movementMethod = LinkMovementMethod()
            // Html.fromHtml with a mode flag exists from API 24. Older devices use the deprecated
            // one-argument form with the same text.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                welcomeBackHeader.findViewById<TextView>(R.id.textView9).text = Html.fromHtml("To find out about Coronavirus and campus safety visit our <a href=\"https://www.university.example/coronavirus-safety\">Stay Safe Hub</a> and don’t forget to download the <a href=\"https://link.evergreen-life.co.uk/qxkIrBuBv9\">Evergreen Life App</a>", Html.FROM_HTML_MODE_LEGACY)
            }else{
                @Suppress("DEPRECATION")
                welcomeBackHeader.findViewById<TextView>(R.id.textView9).text = Html.fromHtml("To find out about Coronavirus and campus safety visit our <a href=\"https://www.university.example/coronavirus-safety\">Stay Safe Hub</a> and don’t forget to download the <a href=\"https://link.evergreen-life.co.uk/qxkIrBuBv9\">Evergreen Life App</a>")
            }
            welcomeBackHeader.visibility = View.VISIBLE
            // The close button stores highestMessage and also updates the captured lastMessage, so
            // the destination listener no longer re-shows the banner in this session.
            headerClose.setOnClickListener {
                closeMessage(highestMessage)
                lastMessage = highestMessage
            }
        }

        // The delayed transition animates the indicator appearing or disappearing; a null value is
        // treated as online.
        offlineViewModel.offline.observe(this, Observer {   offline ->
            TransitionManager.beginDelayedTransition(mainLayout)
            offlineIndicator.visibility = if(offline == true) View.VISIBLE else View.GONE
        })

        DailyAlarm.getInstance(this).cancelDailyAlarm()

        // Inflated with attachToRoot false because addHeaderView attaches it. The same header is
        // kept in a field for click handlers and onResume to look up its views.
        header = layoutInflater.inflate(R.layout.drawer_header, navView, false) as ViewGroup
        navView.addHeaderView(header)

        actionBarSetup(header)

        //Now set the app theme
        setTheme(R.style.AppTheme)
    }

    /**
     * Hides the banner with an animation and saves both the seen flag and the given version. apply
     * writes in the background, but the new values can be read at once through the same
     * preferences object.
     */
    private fun closeMessage(version: Int){
        TransitionManager.beginDelayedTransition(mainLayout)
        welcomeBackHeader.visibility = View.GONE
        val editor = pref.edit()
        editor.putBoolean("seenWelcome", true)
        editor.putInt("update", version)
        editor.apply()
    }

    /**
     * The listed destinations are treated as top level and show the drawer toggle instead of an up
     * arrow. The fallback listener returns false, so onSupportNavigateUp falls through to the
     * default when there is nothing to navigate up to.
     */
    private fun actionBarSetup(header: ViewGroup){
        // pass the configuration to the action bar.
        appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.calContainerFragment,
                R.id.yearViewFragment,
                R.id.notificationFragment,
                R.id.videosFragment,
                R.id.termDatesFragment,
                R.id.settingsFragment
            )
        ).setOpenableLayout(drawerLayout).setFallbackOnNavigateUpListener { false }
            .build()


        header.findViewById<TextView>(R.id.menuMonthView).isSelected = true
        setupActionBarWithNavController(navController, appBarConfiguration)


        // Observed with this activity's lifecycle, so LiveData stops delivering flag changes to
        // the observer once the activity is destroyed.
        FeatureFlag.dayView.observe(this, DayViewFlagObserver(drawerLayout, this, header))

        // Each entry navigates by an action id but checks the current screen by a destination id,
        // so both ids must refer to the same screen.
        setupHeaderClick(header.findViewById(R.id.menuYearView), R.id.yearViewFragment, R.id.action_to_yearViewFragment)
        setupHeaderClick(header.findViewById(R.id.menuTermDates), R.id.termDatesFragment, R.id.action_to_termDatesFragment)
        setupHeaderClick(header.findViewById(R.id.menuNotifications), R.id.notificationFragment, R.id.action_to_notificationFragment)
        setupHeaderClick(header.findViewById(R.id.menuVideos), R.id.videosFragment, R.id.action_to_videosFragment)
        setupHeaderClick(header.findViewById(R.id.menuSettings), R.id.settingsFragment, R.id.action_to_settingsFragment)

        // The month entry has its own handler because it returns to the existing calendar instead
        // of pushing a new copy.
        setupMonthClick(header.findViewById(R.id.menuMonthView))

        val syncButton = header.findViewById<TextView>(R.id.menuSync)
        // Both handlers mark their entry as selected after running their listener, but unlike
        // setupHeaderClick they do not clear the highlight on the other entries.
        syncButton.setOnClickListener { CalendarPermissionClickListener(this, header).onClick(it) ; header.findViewById<TextView>(R.id.menuSync).isSelected = true }
        val logoutButton = header.findViewById<TextView>(R.id.menuLogout)
        logoutButton.setOnClickListener { LogoutClickListener(this, header).onClick(it) ; header.findViewById<TextView>(R.id.menuLogout).isSelected = true }
        val aboutButton = header.findViewById<TextView>(R.id.menuAbout)
        // Opens the open-source licences screen from the Play Services oss-licenses library.
        aboutButton.setOnClickListener {
            val i : Intent = Intent(this, OssLicensesMenuActivity::class.java);
            this.startActivity(i);
        }
    }

    /**
     * Clears the highlight on every header child before marking this one, so only one entry stays
     * highlighted. It navigates only when the current destination differs, which stops repeated
     * taps from stacking copies of the same screen. The drawer closes in both cases.
     */
    private fun setupHeaderClick(view: View, destinationId: Int, actionId: Int ){
        view.setOnClickListener {
            header.forEachChild { it.isSelected = false }
            view.isSelected = true
            val dest = navController.currentDestination
            if(dest == null || dest.id != destinationId){
                navController.navigate(actionId)
            }
            drawerLayout.closeDrawers()
        }
    }

    /**
     * Returns to the month calendar. It first shows the grid if the day view had hidden it, then
     * pops back to the existing calendar entry. Because inclusive is false, that entry stays and
     * everything above it is dropped.
     */
    private fun setupMonthClick(view: View) {
        view.setOnClickListener {
            header.forEachChild { it.isSelected = false }
            view.isSelected = true
            if (calViewModel.calendarVisibility.value == View.GONE) {
                calViewModel.showCal()
            }
            val dest = navController.currentDestination
            if (dest == null || dest.id != R.id.calContainerFragment) {
                navController.popBackStack(R.id.calContainerFragment, false)
            }
            drawerLayout.closeDrawers()
        }
    }

    /**
     * The calendar-sync request code goes straight to the calendar picker. Any other code posts
     * whether the first permission was granted; an empty result array, as when a request is
     * interrupted, counts as not granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode){
            CalendarPermissionDialogListener.requestCode -> setupCalendarSync()
            else -> {
                calViewModel.permissionResult.postValue((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED))
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Must only run when at least one uk.ac.mitedor account exists, because first() throws on an
     * empty array. It marks the provider syncable, turns on automatic sync, schedules a periodic
     * sync every 3600 seconds (one hour), then asks for an immediate sync.
     */
    private fun setupAutoSync(){
        val mAccountManager = AccountManager.get(this)
        val account = mAccountManager.getAccountsByType("uk.ac.mitedor").first()
        ContentResolver.setIsSyncable(account, "uk.ac.mitedor.datasync.provider",1)
        ContentResolver.setSyncAutomatically(account, "uk.ac.mitedor.datasync.provider", true)
        ContentResolver.addPeriodicSync(
            account,
            "uk.ac.mitedor.datasync.provider",
            Bundle(),
            3600
        )

        // The manual and expedited extras ask the sync framework to run this request now instead
        // of waiting for normal scheduling.
        val settingsBundle = Bundle().apply {
            putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        }

        ContentResolver.requestSync(account, "uk.ac.mitedor.datasync.provider", settingsBundle)
    }

    /**
     * Shows the device calendars from the sync adapter in a dialog and saves the chosen one's id
     * under calendarId. It also makes the first uk.ac.mitedor account syncable with automatic sync
     * on.
     */
    internal fun setupCalendarSync(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Calendar to Sync to:")

        val calendars = TimetableCalendarSyncAdapter.getCalendars(this)

        // A calendar whose display name equals its account name is labelled Default, e.g. a
        // display name and account name that are both X show as Default over (X ).
        val optionsArray = calendars.map {
            if(it.displayName == it.accName){
                "Default\n(${it.accName} )"
            }else{
                "${it.displayName}\n(${it.accName})"
            }
        }.toTypedArray()

        // map keeps the list order, so which, the index into optionsArray, points at the matching
        // entry in calendars.
        builder.setItems(optionsArray, DialogInterface.OnClickListener { _, which ->
            // The 'which' argument contains the index position
            // of the selected item
            Log.d("SYNC", "User clicked on item $which which is probably ${calendars[which]}")
            val mAccountManager = AccountManager.get(this@MainActivity)
            val account = mAccountManager.getAccountsByType("uk.ac.mitedor").first()
            ContentResolver.setIsSyncable(account, "uk.ac.mitedor.datasync.provider",1)
            ContentResolver.setSyncAutomatically(account, "uk.ac.mitedor.datasync.provider", true)
            val pref = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
            val editor = pref.edit()
            // The id is stored as an Int, so any code reading calendarId must use getInt.
            editor.putInt("calendarId", calendars[which].id.toInt())
            editor.apply()
        })
        builder.show()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Lets the navigation component handle up, which opens the drawer on top-level screens. It
        // falls back to the default only when that returns false.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * Builds the search bar, and searchView can only be used after this runs. The inner text field
     * and its plate are found by platform resource names through getIdentifier.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.search)
        searchView = searchItem.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setSubmitButtonEnabled(false)
        val searchPlate = searchView.findViewById<AutoCompleteTextView>(searchView.resources.getIdentifier("android:id/search_src_text", null, null))
        searchPlate.setBackgroundResource(R.drawable.search_bg)
        searchPlate.setHintTextColor(ContextCompat.getColor(this, R.color.dark_grey))
        searchPlate.setTextColor(ContextCompat.getColor(this, R.color.stay_black))
        // 57 is scaled by screen density to get pixels, e.g. 114 pixels at density 2.0.
        val leftOffset = (57 * searchView.resources.displayMetrics.density).toInt()
        searchPlate.setPadding(leftOffset, 0, 0, 0)
        searchPlate.textSize = 17f
        searchPlate.hint = "Search"

        searchPlate.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Each non-empty change runs a search and opens the search screen. It navigates only
            // if that screen isn't already current, so typing does not stack copies. Clearing the
            // text neither searches nor navigates away.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(s.toString().isNotEmpty()) {
                    Log.d("SEARCH", "searchText doOnTextChanged $s")
                    calViewModel.search(s.toString())
                }
                if (s?.isNotEmpty() == true) {
                    //Start search
                    val cd = navController.currentDestination
                    if(cd == null || cd.id != R.id.searchFragment){
                        navController.navigate(R.id.action_to_searchFragment)
                    }
                }
            }

        })

        // Removes the plate's background so that only the custom search_bg set above is drawn.
        val searchMagIcon = searchView.findViewById<View>(searchView.resources.getIdentifier("android:id/search_plate", null, null))
        searchMagIcon.background = null
        return true
    }

    /**
     * Holds the last title that the calendar observers put on the toolbar.
     */
    private var monthTitle: String = ""

    /**
     * The version of the newest banner message, which onCreate shows until its close button stores
     * this value. Raising it without adding a new message would make the banner reappear on the
     * calendar.
     */
    private val highestMessage = 4

    /**
     * Runs on every return to the foreground. It writes default preferences once, resets the
     * selected day after a long absence, does the one-time account setup, and registers the title,
     * event-count and destination observers.
     */
    override fun onResume() {
        // Created before super.onResume and reused by both photo loads and the timetable request
        // below.
        val t : TimetablesWebService =
            TimetablesWebService(this)
        super.onResume()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults are written only when clashNotifications is absent, so settings the user
        // changes later are never overwritten. The alarm lead time is stored as a string, e.g.
        // "10".
        if(!pref.contains("clashNotifications")){
            val editor = pref.edit()
            editor.putBoolean("clashNotifications", true)
            editor.putBoolean("b2bNotifications", true)
            editor.putInt("notificationTime", 480)
            editor.putBoolean("activityNotifications", true)
            editor.putString("preAlarmTimeMins", "10")
            editor.apply()
        }
        val currentTime = Calendar.getInstance().timeInMillis
        val lastResume = pref.getLong("lastResume", 0)
        val resumeGap = 12 * 60 * 1000 // 12 minutes
        // onPause stores the pause time under lastResume. With a gap of 720000 ms, pausing at time
        // T and resuming after T + 720000 selects today. A first launch reads 0, so it always
        // selects today.
        if(lastResume + resumeGap < currentTime){
            //Looks like it's been a while so select today
            val c: Calendar = Calendar.getInstance()
            c.setStartOfDay()
            calViewModel.selectDay(c)
        }
        if(!setup){
            //Check if logged in
            //If not, login
            //otherwise setup everything

            val mAccountManager = AccountManager.get(this)
            Log.d("ACCOUNTS", mAccountManager.accounts.toString())
            val list = mAccountManager.getAccountsByType("uk.ac.mitedor")
            // With no matching account, the user is sent to login and setup stays false, so this
            // check runs again on the next resume.
            if(list.isNotEmpty()){
                // An onboardversion below 1, including an absent one, opens onboarding on top of
                // this activity while setup carries on underneath.
                val hasOnboarded = pref.getInt("onboardversion", 0) >= 1
                if(!hasOnboarded){
                    startActivity(Intent(this, OnboardingActivity::class.java))
                }
                val sharedPref: SharedPreferences =
                    getSharedPreferences("userInfo", Context.MODE_PRIVATE)
                val tokenId = sharedPref.getString("userId", "")

                //Send the auth token to the wearable
                CoroutineScope(Dispatchers.IO).launch{
                    // The future's result call blocks, so the token fetch runs on the IO
                    // dispatcher. Passing false for notifyAuthFailure means no notification is
                    // raised if the authenticator needs the user's input.
                    val list = mAccountManager.getAccountsByType("uk.ac.mitedor")
                    val future = mAccountManager.getAuthToken(list.first(), "TimetablesToken", Bundle(), false, null, null)
                    // A failed fetch (network or authenticator) sends the wearable nothing.
                    val bundle = try { future.result } catch (e: Exception) { return@launch }
                    Wearable.getDataClient(this@MainActivity).also {
                        // The whole result bundle is serialised to JSON with Gson and stored as
                        // userToken under the data path /timetablesAuthToken, where a paired
                        // wearable can read it through the Wearable Data Layer.
                        val putDataRequest = PutDataMapRequest.create("/timetablesAuthToken").run {
                            val gson = Gson()
                            val jsonToken = gson.toJson(bundle)
                            Log.d("WEAR", "Sending token to wearable")
                            dataMap.putString("userToken", jsonToken)
                            asPutDataRequest()
                        }

                        it.putDataItem(putDataRequest)
                    }
                }
                // Relies on the account that was just found above.
                setupAutoSync()
                // Repeats the photo and name load 1000 ms later, giving the cached token a second
                // chance if it was null on the immediate attempt below.
                Handler().postDelayed({
                    val sharedPref: SharedPreferences =
                        getSharedPreferences("userInfo", Context.MODE_PRIVATE)
                    val tokenId = sharedPref.getString("userId", "")
                    val token = t.getCachedToken()
                    if (token != null) {
                        Log.d("PHOTO", "Loading photo for ${tokenId} - ${ImageUrlProvider.makeImageUrl(tokenId!!, token.userType == "ST")}")
                        val iv = header.findViewById<ImageView>(R.id.studentPhoto)
                        // Users of type ST or PGR get true for the second argument; every other
                        // type gets false.
                        val photoUrl = ImageUrlProvider.makeImageUrl(tokenId, token.userType == "ST" || token.userType == "PGR")
                        // Coil shows the silhouette drawable if loading fails and crops the loaded
                        // photo to a circle.
                        iv.load(photoUrl){
                            error(R.drawable.silhoutte)
                            transformations(CircleCropTransformation())
                        }
                        header.findViewById<TextView>(R.id.useInfoText).text = sharedPref.getString("userRealName", "")
                    }
                }, 1000)
                val token = t.getCachedToken()
                if (token != null) {
                    Log.d("PHOTO", "Loading photo for ${tokenId} - ${ImageUrlProvider.makeImageUrl(tokenId!!, token.userType == "ST" || token.userType == "PGR")}")
                    val iv = header.findViewById<ImageView>(R.id.studentPhoto)
                    val photoUrl = ImageUrlProvider.makeImageUrl(tokenId, token.userType == "ST" || token.userType == "PGR")
                    iv.load(photoUrl){
                        error(R.drawable.silhoutte)
                        transformations(CircleCropTransformation())
                    }
                    header.findViewById<TextView>(R.id.useInfoText).text = sharedPref.getString("userRealName", "")
                }
                // The observer ignores every value; observing keeps the returned LiveData active
                // while the activity is started.
                t.getTimetable().observe(this@MainActivity, Observer { })

                val ni = NotificationWebService()
                // The header badge shows how many items are in today's notification list.
                ni.getTodaysNotifications(this).observe(this, Observer {
                    Log.d("NOTIFI", "notifications: $it")
                    header.findViewById<TextView>(R.id.notificationCount).text = it.size.toString()
                })


                // On success, the Firebase instance id result goes to TokenSuccessListener; no
                // failure listener is attached.
                FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener(TokenSuccessListener(this))
                setup = true
            }else{
                //If not, call log in activity
                firebaseAnalytics.setCurrentScreen(this, "Login", "Login")
                val intent = Intent(this, LoginActivity::class.java)
                //Some hint that this is just to get a different kind of token, so
                //that the login screen can inform the user.
                intent.putExtra("tokenType", "TimetablesToken")
                startActivity(intent)
            }
        }

        // Sets the month as the title only while the month grid is shown; the selectedDay observer
        // below covers the hidden case.
        calViewModel.selectedMonth.observe(this, Observer { calendarDay ->
            Log.d("TITLE", "Setting title for time $calendarDay")
            val c: Calendar = Calendar.getInstance()
            c.set(Calendar.DAY_OF_MONTH, 1)
            c.set(Calendar.MONTH, calendarDay.month - 1)
            c.set(Calendar.YEAR, calendarDay.year)
            if(calViewModel.calendarVisibility.value != View.GONE) {
                val sf = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
                monthTitle = sf.format(c.time)
                supportActionBar?.title = monthTitle
            }
        })

        calViewModel.selectedDay.observe(this, Observer { calendar ->
            if(calViewModel.calendarVisibility.value != null && calViewModel.calendarVisibility.value == View.GONE){
                monthTitle = DateFormat.dayDateMonth(calendar)
                supportActionBar?.title = monthTitle
            }
        })

        // Counts the events dated today by comparing each item's date with the current day. A
        // count of 1 gives Event, while 0 or 3 give Events.
        calViewModel.allEvents.observe(this, Observer { timetableItems ->
            val c = Calendar.getInstance()
            val today = timetableItems.filter { c.sameDayAs(it.date) }
            val count: Int = today.size
            if(drawerLayout != null) {
                drawerLayout.findViewById<TextView>(R.id.eventCount)
                    ?.text = count.toString()
                drawerLayout.findViewById<TextView>(R.id.eventsInfoText)?.text =
                    if (count == 1) "Event" else "Events"
            }
        })

        calViewModel.searchTerm.observe(this) { term ->
            Log.d("SEARCH", "Search term $term")
        }

        // Keeps the drawer highlight and search bar in step with navigation. The calendar
        // highlights the month entry, the search screen clears all highlights, and every screen
        // except search collapses the search view.
        navController.addOnDestinationChangedListener(object: NavController.OnDestinationChangedListener {
            override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?){
                Log.d("destchanged", "Dest:  ${destination.label}")
                if(destination.id == R.id.calContainerFragment){
                    header.forEachChild { it.isSelected = false }
                    val header = header.findViewById<TextView>(R.id.menuMonthView)
                    header.isSelected = true
                }else if(destination.id == R.id.searchFragment){
                    header.forEachChild { it.isSelected = false }
                }
                if (destination.id !=R.id.searchFragment && this@MainActivity::searchView.isInitialized) {
                    searchView.isIconified = true
                    searchView.isIconified = true
                    searchView.isIconified = true
                }
                Log.d("destchanged", "New title ${supportActionBar?.title}")
            }
        }.also { destinationListener = it })

        // Sets up NotificationMarshaller and sorts today's alarms on every resume.
        NotificationMarshaller.setup(this)
        val nm = NotificationMarshaller(this)
        nm.sortTodaysAlarms()

        Log.d("TIMER", "Activity onResume end")

        // Only screens other than the calendar get their label as the title; the calendar's title
        // comes from the view model observers.
        val dest = navController.currentDestination
        if(dest != null){
            Log.d("TITLE", "Looking at current destination")
            //Need to update title as it isn't updated gen on resume
            if(dest.id != R.id.calContainerFragment){
                supportActionBar?.title = dest.label
            }
        }
    }

    /**
     * Records the pause time that onResume compares against its 12-minute gap, then removes the
     * destination listener that onResume added.
     */
    override fun onPause() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val prefEdit = pref.edit()
        val pause = Calendar.getInstance().timeInMillis
        prefEdit.putLong("lastResume", pause)
        prefEdit.apply()
        destinationListener?.let { navController.removeOnDestinationChangedListener(it) }
        super.onPause()
    }

    /**
     * Saves the selected month's string form under selectedMonth. The !! requires selectedMonth to
     * already hold a value.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        //Save state - Basically, if the app is terminated, selected month is saved so it can be recovered
        outState.putString("selectedMonth", calViewModel.selectedMonth.value!!.toString())
        super.onSaveInstanceState(outState, outPersistentState)
    }

    /**
     * Back first closes an open drawer, then collapses an expanded search view, and only after
     * that performs the default back action.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if(!searchView.isIconified){
            searchView.isIconified = true
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Search intents delivered to the running activity arrive here and are passed to handleIntent.
     */
    override fun onNewIntent(intent: Intent) {
        Log.d("INTENT", "New intent, ${intent.extras}")
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Handles only ACTION_SEARCH intents with a non-null query. It runs the search, opens the
     * search screen unless it is already current, and sets the title to Search for followed by the
     * query.
     */
    private fun handleIntent(intent: Intent){
        if (Intent.ACTION_SEARCH == intent.action) {
            intent.getStringExtra(SearchManager.QUERY)?.also { query ->
                Log.d("SEARCH", "handleQuery $query")
                calViewModel.search(query)
                val cd = navController.currentDestination
                if(cd == null || cd.id != R.id.searchFragment){
                    navController.navigate(R.id.action_to_searchFragment)
                }
                supportActionBar?.title = "Search for ${query}"
            }
        }
    }

    /**
     * Closes the drawer, starts the background cleanup and opens login straight away without
     * waiting for the cleanup to finish. Clearing setup makes the next onResume repeat the account
     * check.
     */
    internal fun logout(){
        val drawer = this@MainActivity.findViewById<DrawerLayout>(R.id.drawerLayout)
        drawer?.closeDrawers()
        val mAccountManager = AccountManager.get(this@MainActivity)
        // The accounts are read before the coroutine starts, so the ones removed are those present
        // at this moment.
        val list = mAccountManager.getAccountsByType("uk.ac.mitedor")
        // Database clearing, messaging unregistration and then account removal run on the IO
        // dispatcher; unregistering needs the account, so the accounts are removed after it.
        CoroutineScope(Dispatchers.IO).launch{
            val db =
                TimetableDatabase.getDatabase(this@MainActivity).TimetableItemDao()
            db.deleteAll()
            val messagingService = MessagingService()
            messagingService.unregister(this@MainActivity)
            for (a in list) mAccountManager.removeAccountExplicitly(a)
        }
        setup = false
        startActivity(Intent(this, LoginActivity::class.java))
    }
}
