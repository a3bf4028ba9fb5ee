/*
 * Builds the settings container view, links it to the open-source licenses screen, fills in the
 * about text and reacts to changes of the "calSync" preference. Turning calSync on checks the
 * calendar permission, may show a rationale dialog, and requests the permission with code 314.
 * Once the permission is granted, it configures sync for the first account of type "uk.ac.mitedor"
 * on authority "uk.ac.mitedor.datasync.provider". Turning calSync off, cancelling the dialog or
 * denying the permission writes false back, and that write goes through the same listener to
 * cancel sync. The listener is registered in onCreateView and removed in onDestroyView.
 */
package uk.ac.mitedor.timetables2.view

import android.Manifest
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.util.Locale
import uk.ac.mitedor.timetables2.R

class SettingContainerFragment : Fragment() {
    // SharedPreferences holds its listeners only weakly, so the fragment keeps this one alive.
    private var calSyncListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val parentView = inflater.inflate(R.layout.fragment_setting_container, container, false)
                as ViewGroup
        // The title is a static setting on OssLicensesMenuActivity, so it is set just before each
        // launch.
        parentView.findViewById<TextView>(R.id.oss_link).setOnClickListener {
            OssLicensesMenuActivity.setActivityTitle("Licenses")
            startActivity(Intent(context, OssLicensesMenuActivity::class.java))
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The listener reacts only to the "calSync" key, and it also fires for writes this
        // fragment makes itself: writing false in the dialog or the permission result leads here
        // and then to cancelCalendarSync.
        prefs.registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key == "calSync") {
                if (sharedPreferences.getBoolean(key, false)) {
                    requestPermissionAndEnable()
                } else {
                    cancelCalendarSync()
                }
            }
        }.also { calSyncListener = it })

        // Formats the two literal values into the about_content string; Locale.ENGLISH keeps the
        // result independent of the device locale.
        parentView.findViewById<TextView>(R.id.aboutContent).text =
                String.format(Locale.ENGLISH, getString(R.string.about_content), "4.2.3",
                        2469)

        return parentView
    }

    override fun onDestroyView() {
        // Pairs with the registration in onCreateView, so each recreated view registers only one
        // live listener.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(calSyncListener)
        super.onDestroyView()
    }

    /**
     * If the permission is already granted, sync is set up at once; otherwise the outcome arrives
     * later in onRequestPermissionsResult under request code 314.
     */
    private fun requestPermissionAndEnable() {
        val permission = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_CALENDAR
        )

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            if (shouldShowRequestPermissionRationale(
                            Manifest.permission.WRITE_CALENDAR
            )) {
                // Only the positive button starts the system permission prompt, and the dialog
                // stays open until either button is pressed.
                AlertDialog.Builder(requireContext())
                        .setTitle("Permission required")
                        .setMessage("This requires permission to access your calendars. Is this ok?")
                        .setPositiveButton("ok") { di, _ ->
                            requestPermissions(
                                    arrayOf(Manifest.permission.WRITE_CALENDAR,
                                            Manifest.permission.READ_CALENDAR),
                                    314)
                            di.dismiss()
                        }
                        .setNegativeButton("Cancel") { di, _ ->
                            // Sync was not set up, so the switch goes back off.
                            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("calSync", false).apply()
                            di.dismiss()
                        }
                        .show()
            } else {
                // No rationale is needed here, so the system prompt is shown directly with the
                // same permissions and request code as the dialog path.
                requestPermissions(
                        arrayOf(Manifest.permission.WRITE_CALENDAR,
                                Manifest.permission.READ_CALENDAR),
                        314
                )
            }
        } else {
            setupCalendarSync()
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>,
            grantResults: IntArray
    ) {
        when (requestCode) {
            // Must match the request code passed to both requestPermissions calls above.
            314 -> {
                Log.d("SYNC", "Got permission request result.")
                // Only the first result is checked, and it belongs to WRITE_CALENDAR because that
                // permission comes first in the requested array; an empty array, as happens when
                // the request is interrupted, counts as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupCalendarSync()
                } else {
                    // Writing false fires the calSync listener, which calls cancelCalendarSync, so
                    // a denial both resets the preference and disables sync.
                    val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    prefs.putBoolean("calSync", false)
                    prefs.apply()
                }
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }

    /**
     * Uses the first account of type "uk.ac.mitedor" and does nothing when no such account exists.
     * Marks it syncable, syncs automatically and every 3600 seconds, then requests one sync right
     * away.
     */
    private fun setupCalendarSync() {
        Log.d("SYNC", "Setting up sync")
        val accounts = AccountManager.get(context)
                .getAccountsByType("uk.ac.mitedor")

        // If several accounts of this type exist, only the first is configured.
        val account = accounts.firstOrNull() ?: return
        ContentResolver.setIsSyncable(
                account,
                "uk.ac.mitedor.datasync.provider",
                1)
        ContentResolver.setSyncAutomatically(
                account,
                "uk.ac.mitedor.datasync.provider",
                true)
        ContentResolver.addPeriodicSync(
                account,
                "uk.ac.mitedor.datasync.provider",
                Bundle(),
                3600L
        )

        // These extras go only to the one-off request below; the periodic sync was registered with
        // an empty Bundle.
        val extras = Bundle()
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
        extras.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED,
                true
        )

        ContentResolver.requestSync(
                account,
                "uk.ac.mitedor.datasync.provider",
                extras
        )
    }

    /**
     * Uses the same account lookup as setupCalendarSync, so it also does nothing when no account of
     * that type exists.
     */
    private fun cancelCalendarSync() {
        val accounts = AccountManager.get(context)
                .getAccountsByType("uk.ac.mitedor")

        val account = accounts.firstOrNull() ?: return
        // A syncable value of 0 and automatic sync off undo the first two steps of
        // setupCalendarSync for the same account and authority.
        ContentResolver.setIsSyncable(
                account,
                "uk.ac.mitedor.datasync.provider",
                0)
        ContentResolver.setSyncAutomatically(
                account,
                "uk.ac.mitedor.datasync.provider",
                false)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment SettingContainerFragment.
         */
        @JvmStatic
        fun newInstance() = SettingContainerFragment()
    }
}
