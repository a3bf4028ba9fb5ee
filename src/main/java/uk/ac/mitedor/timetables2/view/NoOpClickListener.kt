package uk.ac.mitedor.timetables2.view

import android.view.View

// Click listener that ignores every click.
internal object NoOpClickListener : View.OnClickListener {
  /**
   * Empty body: setting this listener makes a view clickable while doing nothing.
   */
  override fun onClick(view: View) {
  }
}
