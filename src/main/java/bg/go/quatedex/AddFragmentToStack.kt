/*
 * Adds a fragment on top of whatever the given container already shows, under a tag by which it
 * can be found again. It is not put on the back stack: the fragment removes itself when it closes
 * (OrderFragment.closeFragment).
 */
package bg.go.quatedex

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.addFragmentToStack(containerId: Int, fragment: Fragment, tag: String) {
    supportFragmentManager.beginTransaction()
        .add(containerId, fragment, tag)
        .commit()
}
