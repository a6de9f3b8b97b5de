/*
 * Binds the fragment_catalog layout: a FrameLayout root holding an alphabet strip, an inner
 * layout, a RecyclerView for titles and a TabLayout with four tab items. inflate creates the view
 * tree and forwards it to bind, which looks up all eight children one by one in a fixed order and
 * stops at the first missing id. The constructor is called only when every lookup succeeds, so
 * afterwards every public field is set and none is null. The fields are final, so a binding stays
 * tied to the one view tree it was built from.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

/**
 * Holds the root and eight child views that are found once, at bind time.
 */
public final class FragmentCatalogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout alphabetLayout;

  @NonNull
  public final LinearLayout fragmentCatalog;

  @NonNull
  public final RecyclerView recyclerViewTitles;

  @NonNull
  public final TabItem tabKids;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TabItem tabMovies;

  @NonNull
  public final TabItem tabSeries;

  @NonNull
  public final TabItem tabShows;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private FragmentCatalogBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout alphabetLayout, @NonNull LinearLayout fragmentCatalog,
      @NonNull RecyclerView recyclerViewTitles, @NonNull TabItem tabKids,
      @NonNull TabLayout tabLayout, @NonNull TabItem tabMovies, @NonNull TabItem tabSeries,
      @NonNull TabItem tabShows) {
    this.rootView = rootView;
    this.alphabetLayout = alphabetLayout;
    this.fragmentCatalog = fragmentCatalog;
    this.recyclerViewTitles = recyclerViewTitles;
    this.tabKids = tabKids;
    this.tabLayout = tabLayout;
    this.tabMovies = tabMovies;
    this.tabSeries = tabSeries;
    this.tabShows = tabShows;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here, and attaching is left to the branch
    // below.
    View root = inflater.inflate(R.layout.fragment_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCatalogBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes its id before the lookup, so on a break id names exactly the view that was
    // not found. For instance, a layout lacking tabMovies passes the first five checks and fails
    // at the sixth.
    missingId: {
      id = R.id.alphabetLayout;
      LinearLayout alphabetLayout = ViewBindings.findChildViewById(rootView, id);
      if (alphabetLayout == null) {
        break missingId;
      }

      id = R.id.fragment_catalog;
      LinearLayout fragmentCatalog = ViewBindings.findChildViewById(rootView, id);
      if (fragmentCatalog == null) {
        break missingId;
      }

      id = R.id.recyclerViewTitles;
      RecyclerView recyclerViewTitles = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewTitles == null) {
        break missingId;
      }

      id = R.id.tabKids;
      TabItem tabKids = ViewBindings.findChildViewById(rootView, id);
      if (tabKids == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tabMovies;
      TabItem tabMovies = ViewBindings.findChildViewById(rootView, id);
      if (tabMovies == null) {
        break missingId;
      }

      id = R.id.tabSeries;
      TabItem tabSeries = ViewBindings.findChildViewById(rootView, id);
      if (tabSeries == null) {
        break missingId;
      }

      id = R.id.tabShows;
      TabItem tabShows = ViewBindings.findChildViewById(rootView, id);
      if (tabShows == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a FrameLayout, and any other root type fails
      // here with a ClassCastException.
      return new FragmentCatalogBinding((FrameLayout) rootView, alphabetLayout, fragmentCatalog,
          recyclerViewTitles, tabKids, tabLayout, tabMovies, tabSeries, tabShows);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
