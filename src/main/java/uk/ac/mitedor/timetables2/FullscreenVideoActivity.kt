/*
 * Plays a DASH video stream full screen with ExoPlayer and hands the playback position back to the
 * launching screen. The stream id, start position and playing state arrive as intent extras;
 * onCreate builds the player and binds it to the view, each onResume prepares the stream and
 * seeks, and back press returns the current position with result code 1212.
 */
package uk.ac.mitedor.timetables2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import uk.ac.mitedor.timetables2.model.CalendarViewModel

class FullscreenVideoActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, which runs before the other overrides here use it.
     */
    private lateinit var player: SimpleExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_video)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        player = ExoPlayerFactory.newSimpleInstance(this)
        //bind the player to the view
        val exoPlayerView = findViewById<PlayerView>(R.id.fullscreenExoPlayer)
        exoPlayerView.player = player

        // Immersive sticky mode hides the status and navigation bars and a swipe shows them only
        // briefly; the layout flags let content draw behind the bars without resizing when they
        // reappear.
        window.decorView.systemUiVisibility = (SYSTEM_UI_FLAG_LAYOUT_STABLE
                or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_FULLSCREEN
                or SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // The view model is scoped to this activity; each selected item it emits is only logged.
        val viewModel = ViewModelProviders.of(this).get(CalendarViewModel::class.java)

        viewModel.selectedItem.observe(this, Observer {
            Log.d("VIDEO","Got item. "+it)

        })
    }

    override fun onBackPressed() {

        val resultIntent = Intent()
        // Position is in milliseconds; the result is set before super.onBackPressed finishes the
        // activity, so the caller receives it.
        resultIntent.putExtra("position", player.contentPosition)
        setResult(1212, resultIntent)

        super.onBackPressed()
    }

    /**
     * Load the DASH stream for the given id and restore the passed playback state.
     */
    private fun loadStream(streamId: String) {


        val mediaUrl = String.format(getString(R.string.embedded_url), streamId)
        val uri = Uri.parse(mediaUrl)
        val mediaDataSourceFactory = DefaultHttpDataSourceFactory(
                Util.getUserAgent(this, "Timetables4-Android"))

        val mediaSource = DashMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(uri)
        player.prepare(mediaSource)

        var currentPosition: Long = intent.getLongExtra("position",0)
        // Starts slightly earlier than the saved point: 5000 ms becomes 4800, while 150 ms stays
        // 150 so the seek never goes negative.
        if (currentPosition > 200) {
            currentPosition -= 200  //rewind 200ms
        }
        player.seekTo(currentPosition)

        // Without the extra the stream loads paused.
        val playing = intent.getBooleanExtra("playing", false)
        player.playWhenReady = playing

        Log.d("VIDEO","FULLSCREEN PLAY")
    }

    /**
     * Playback stops on every pause and onResume rebuilds the media source. Position and the
     * playing state come from the launching intent, so each resume seeks to that same position.
     * The player itself is released when the screen is destroyed.
     */
    override fun onPause() {
        player.stop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        loadStream(intent.getStringExtra("streamId"));
    }

    override fun onDestroy() {
        // Frees the player's resources; it cannot be used after this.
        player.release()
        super.onDestroy()
    }
}
