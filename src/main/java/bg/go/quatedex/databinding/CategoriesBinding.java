/*
 * Binds the categories layout, whose only required child is the LinearLayout categoryContainer
 * under a RelativeLayout root; inflate builds the tree and bind looks up the child, throwing if it
 * is absent.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

public final class CategoriesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout categoryContainer;

  private CategoriesBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout categoryContainer) {
    this.rootView = rootView;
    this.categoryContainer = categoryContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the layout root is returned, then attaches it by hand; a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.categories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CategoriesBinding bind(@NonNull View rootView) {
    int id;
    // A missing categoryContainer breaks out of the labelled block, and its resource name goes
    // into the thrown exception; a root that is not a RelativeLayout fails with ClassCastException
    // at the cast below.
    missingId: {
      id = R.id.categoryContainer;
      LinearLayout categoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (categoryContainer == null) {
        break missingId;
      }

      return new CategoriesBinding((RelativeLayout) rootView, categoryContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
