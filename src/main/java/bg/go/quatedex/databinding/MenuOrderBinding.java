/*
 * Binds the two text views of the menu_order layout, under a RelativeLayout root, into final
 * fields. inflate builds the tree and passes it to bind. bind resolves textViewAlpha and then
 * textViewReorderChannels, and throws naming whichever one is missing first.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

public final class MenuOrderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView textViewAlpha;

  @NonNull
  public final TextView textViewReorderChannels;

  /**
   * Private; bind calls it only after both lookups return non-null.
   */
  private MenuOrderBinding(@NonNull RelativeLayout rootView, @NonNull TextView textViewAlpha,
      @NonNull TextView textViewReorderChannels) {
    this.rootView = rootView;
    this.textViewAlpha = textViewAlpha;
    this.textViewReorderChannels = textViewReorderChannels;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns this layout's root, while a non-null parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.menu_order, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuOrderBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    // If both ids are absent, only textViewAlpha is reported, because it is checked first.
    missingId: {
      id = R.id.textViewAlpha;
      TextView textViewAlpha = ViewBindings.findChildViewById(rootView, id);
      if (textViewAlpha == null) {
        break missingId;
      }

      id = R.id.textViewReorderChannels;
      TextView textViewReorderChannels = ViewBindings.findChildViewById(rootView, id);
      if (textViewReorderChannels == null) {
        break missingId;
      }

      // Fails with a ClassCastException if the root is not a RelativeLayout.
      return new MenuOrderBinding((RelativeLayout) rootView, textViewAlpha, textViewReorderChannels);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
