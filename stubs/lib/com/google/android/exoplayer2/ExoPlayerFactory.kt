// Stand-in for com.google.android.exoplayer2.ExoPlayerFactory, which ExoPlayer 2.14.2 (the version
// the registry serves) no longer has. Own code written from its caller in src/main/java
// (FullscreenVideoActivity); only the member it calls.
package com.google.android.exoplayer2

import android.content.Context

/**
 * Makes players.
 */
object ExoPlayerFactory {

    /**
     * A player with the default renderers, track selector and load control.
     */
    @JvmStatic
    fun newSimpleInstance(context: Context): SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()
}
