package bg.go.quatedex

import androidx.fragment.app.Fragment

/**
 * Throws ClassCastException unless the fragment is a CatalogFragment.
 */
class DpadLeftAction2(private val fragment: Fragment) : () -> Unit {
    override fun invoke() {
        (fragment as CatalogFragment).onDpadLeftPressed()
    }
}
