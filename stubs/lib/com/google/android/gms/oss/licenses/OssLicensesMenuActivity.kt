// Stand-in for com.google.android.gms.oss.licenses.OssLicensesMenuActivity
// (play-services-oss-licenses, not served by the registry). Own code written from its callers in
// src/main/java (MainActivity, SettingContainerFragment); only the members they use.
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

/**
 * Lists the open-source libraries the app is built with, and their licences.
 */
class OssLicensesMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityTitle?.let { title = it }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, LIBRARIES)
        setContentView(list)
    }

    companion object {
        private var activityTitle: String? = null

        private val LIBRARIES = listOf(
            "AndroidX (AppCompat, Core, Fragment, Lifecycle, Navigation, Preference, Room, WorkManager) - Apache License 2.0",
            "Material Components for Android - Apache License 2.0",
            "Kotlin and kotlinx.coroutines - Apache License 2.0",
            "Retrofit - Apache License 2.0",
            "OkHttp - Apache License 2.0",
            "Gson - Apache License 2.0",
            "Coil - Apache License 2.0",
            "ExoPlayer - Apache License 2.0",
            "CircleIndicator - Apache License 2.0",
            "Google Play services and Firebase - Android Software Development Kit License",
            "Calendar view: the project's own stand-in (stubs/)"
        )

        /**
         * The title the next opened list shows.
         */
        @JvmStatic
        fun setActivityTitle(title: String) {
            activityTitle = title
        }
    }
}
