/*
 * Supplies typed references for the fragment_item_catalog layout: a FrameLayout root around an
 * inner layout, a RecyclerView for catalog items and a TabLayout with one title tab. Creation
 * always passes through bind, whether the view comes from inflate or from the caller. bind
 * verifies the four children in order before building the object, and a missing child throws
 * rather than yielding a partial binding.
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
 * getRoot exposes the outer FrameLayout, while the inner fragmentItemCatalog layout is a separate
 * child field.
 */
public final class FragmentItemCatalogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout fragmentItemCatalog;

  @NonNull
  public final RecyclerView recyclerViewCatalogItems;

  @NonNull
  public final TabLayout tabItemLayout;

  @NonNull
  public final TabItem tabItemTitle;

  private FragmentItemCatalogBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout fragmentItemCatalog,
      @NonNull RecyclerView recyclerViewCatalogItems, @NonNull TabLayout tabItemLayout,
      @NonNull TabItem tabItemTitle) {
    this.rootView = rootView;
    this.fragmentItemCatalog = fragmentItemCatalog;
    this.recyclerViewCatalogItems = recyclerViewCatalogItems;
    this.tabItemLayout = tabItemLayout;
    this.tabItemTitle = tabItemTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentItemCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    // Overload with no parent, so the root gets no layout parameters from a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentItemCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_item_catalog, parent, false);
    // If attachToParent is true and parent is null, addView is called on null, so callers that
    // attach must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentItemCatalogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order, and the first null breaks out with id still set to that
    // view's resource.
    missingId: {
      id = R.id.fragment_item_catalog;
      LinearLayout fragmentItemCatalog = ViewBindings.findChildViewById(rootView, id);
      if (fragmentItemCatalog == null) {
        break missingId;
      }

      id = R.id.recyclerViewCatalogItems;
      RecyclerView recyclerViewCatalogItems = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewCatalogItems == null) {
        break missingId;
      }

      id = R.id.tabItemLayout;
      TabLayout tabItemLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabItemLayout == null) {
        break missingId;
      }

      id = R.id.tabItemTitle;
      TabItem tabItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (tabItemTitle == null) {
        break missingId;
      }

      return new FragmentItemCatalogBinding((FrameLayout) rootView, fragmentItemCatalog,
          recyclerViewCatalogItems, tabItemLayout, tabItemTitle);
    }
    // Resolves the failed id to its resource name so the message shows a name rather than a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
