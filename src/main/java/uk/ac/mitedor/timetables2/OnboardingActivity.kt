package uk.ac.mitedor.timetables2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.relex.circleindicator.CircleIndicator
import uk.ac.mitedor.timetables2.adapters.OnboardPageAdapter

class OnboardingActivity : AppCompatActivity() {
    private lateinit var adapter : OnboardPageAdapter
    private var shouldRequest : Boolean = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // True only while fine location is not yet granted, so users who already allowed it are
        // never prompted here.
        shouldRequest = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)

        // The adapter receives the value at creation, so later changes to shouldRequest never
        // reach it.
        adapter = OnboardPageAdapter(shouldRequest)


        this.findViewById<ViewPager>(R.id.onboardPager).adapter = adapter
        this.findViewById<ViewPager>(R.id.onboardPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Page 2 is the third page. The prompt repeats each time that page is selected until a
            // result arrives and clears shouldRequest.
            override fun onPageSelected(position: Int) {
                //request location permission once the user gets the page that asks for location permission.
                //this avoids us asking on first loading the app, so that means even if we get denied,
                //we wont be forcing things
                if(position == 2 && shouldRequest) {
                    // The request code is not checked when the result comes back.
                    ActivityCompat.requestPermissions(
                        this@OnboardingActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        123
                    )
                }

                // Reaching the last page counts as finishing onboarding, the same as pressing
                // Skip.
                if(position == adapter.count-1) {
                    //once theyve got to the last item of the pager, save the onboarding version.
                    //this stops the onboarding showing again.
                    val prefs = PreferenceManager.getDefaultSharedPreferences(this@OnboardingActivity)
                    val editor = prefs.edit()
                    // The key and value must match the Skip handler, which also writes version 1.
                    editor.putInt("onboardversion", 1)
                    // commit() writes synchronously, so the flag is stored before the activity
                    // closes.
                    editor.commit()
                    CoroutineScope(Dispatchers.Main).launch {
                        //close after a second
                        delay(1000L)
                        this@OnboardingActivity.finish()
                    }
                }



            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        } )


        this.findViewById<CircleIndicator>(R.id.indicator).setViewPager(this.findViewById<ViewPager>(R.id.onboardPager))


        this.findViewById<TextView>(R.id.skipBtn).setOnClickListener {
            //save the onboarding version so it isn't shown again.
            val prefs = PreferenceManager.getDefaultSharedPreferences(this@OnboardingActivity)
            val editor = prefs.edit()
            editor.putInt("onboardversion", 1)
            editor.commit()

            this@OnboardingActivity.finish()
        }


    }


    /**
     * Any result, granted or denied, stops further prompts for this activity instance.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        //remember that we've finished asking
        shouldRequest = false
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
