/*
 * Supplies the five onboarding pages for a ViewPager, filling each page's image, title and body
 * from the OnboardPage entry whose index matches the position. If the push preferences already
 * hold a user entry, page 0 instead greets the user by first name. Each page is a plain view that
 * the adapter adds to and removes from the container itself, and the view also serves as its own
 * page key.
 */
package uk.ac.mitedor.timetables2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.viewpager.widget.PagerAdapter

import uk.ac.mitedor.timetables2.R

class OnboardPageAdapter(val requestPerm: Boolean) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val ctx = container.context
        val isReturningUser = ctx.getSharedPreferences("push", Context.MODE_PRIVATE).contains("user")

        val view = LayoutInflater.from(ctx).inflate(R.layout.onboard_page, container, false)
        // Gives each inflated page its own id, because all pages come from one layout.
        view.id = View.generateViewId()

        // find returns the first match, so position 0 always yields ONE, never ONE_ALT. A position
        // with no entry leaves page null, and the launcher image and app_name text are used
        // instead.
        val page = OnboardPage.values().find { it.index == position }

        view.findViewById<ImageView>(R.id.onboardImage).setImageResource(page?.image ?: R.drawable.ic_launcher_foreground)
        if (position == 0 && isReturningUser) {
            // The regex drops everything from the first space onward, so a stored name "A B"
            // becomes "A" in the title template.
            view.findViewById<TextView>(R.id.onboardTitle).text = String.format(ctx.getString(R.string.onboard1_alternate_title), ctx.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("userRealName", "")?.replace(Regex(" .*"), ""))
            view.findViewById<TextView>(R.id.onboardBody).text = ctx.getString(R.string.onboard1_alternate_body)
        } else {
            view.findViewById<TextView>(R.id.onboardTitle).text = ctx.getString(page?.title ?: R.string.app_name)
            view.findViewById<TextView>(R.id.onboardBody).text = ctx.getString(page?.body ?: R.string.app_name)
        }

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) = container.removeView(view as View)

    /**
     * instantiateItem returns the page view itself as the key, so identity comparison is enough
     * here.
     */
    override fun isViewFromObject(view: View, obj: Any) = obj == view

    override fun getCount() = 5

    /**
     * index is the pager position, and ONE and ONE_ALT share index 0.
     */
    enum class OnboardPage(val index: Int, @DrawableRes val image: Int, @StringRes val title: Int, @StringRes val body: Int) {
        ONE(0, R.drawable.screenshot_welcome, R.string.onboard1_title, R.string.onboard1_body),
        ONE_ALT(0, R.drawable.screenshot_welcome, R.string.onboard1_alternate_title, R.string.onboard1_alternate_body),
        TWO(1, R.drawable.screenshot_maps, R.string.onboard2_title, R.string.onboard2_body),
        THREE(2, R.drawable.screenshot_notifications, R.string.onboard3_title, R.string.onboard3_body),
        FOUR(3, R.drawable.screenshot_videos, R.string.onboard4_title, R.string.onboard4_body),
        FIVE(4, R.drawable.screenshot_videos, R.string.onboard_finish, R.string.empty),
    }
}
