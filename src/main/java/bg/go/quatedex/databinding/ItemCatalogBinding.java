/*
 * Binds item_catalog, a LinearLayout row with a channel logo image and a title text. bind finds
 * the logo first and then the title, and returns a binding only if both exist. Otherwise it
 * throws, naming whichever view was missing.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

public final class ItemCatalogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView catalogChannelLogo;

  @NonNull
  public final TextView catalogTitle;

  private ItemCatalogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView catalogChannelLogo, @NonNull TextView catalogTitle) {
    this.rootView = rootView;
    this.catalogChannelLogo = catalogChannelLogo;
    this.catalogTitle = catalogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a parent and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can be called on a row that was inflated elsewhere; it only performs lookups and does not
   * inflate.
   */
  @NonNull
  public static ItemCatalogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.catalogChannelLogo;
      ImageView catalogChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (catalogChannelLogo == null) {
        break missingId;
      }

      id = R.id.catalogTitle;
      TextView catalogTitle = ViewBindings.findChildViewById(rootView, id);
      if (catalogTitle == null) {
        break missingId;
      }

      return new ItemCatalogBinding((LinearLayout) rootView, catalogChannelLogo, catalogTitle);
    }
    // With the logo present but the title absent, id still equals R.id.catalogTitle here, so the
    // message names catalogTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
