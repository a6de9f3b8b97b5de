/*
 * Binds the fragment_order layout's channel ListView, save button and a plain View, all inside a
 * FrameLayout root. bind requires all three and builds the binding only after finding each in
 * turn. Any absent view ends in an exception that names the missing resource.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

public final class FragmentOrderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView channelListView;

  @NonNull
  public final Button saveButton;

  /**
   * Typed as a plain View, so bind checks only that an element with this id exists, not what kind
   * of view it is.
   */
  @NonNull
  public final View solidColorView;

  private FragmentOrderBinding(@NonNull FrameLayout rootView,
      @NonNull ListView channelListView, @NonNull Button saveButton, @NonNull View solidColorView) {
    this.rootView = rootView;
    this.channelListView = channelListView;
    this.saveButton = saveButton;
    this.solidColorView = solidColorView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes a view that is already inflated and wires the fields without inflating again; given the
   * cast below, rootView must be a FrameLayout.
   */
  @NonNull
  public static FragmentOrderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.channel_list_view;
      ListView channelListView = ViewBindings.findChildViewById(rootView, id);
      if (channelListView == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.solid_color_view;
      View solidColorView = ViewBindings.findChildViewById(rootView, id);
      if (solidColorView == null) {
        break missingId;
      }

      // The constructor runs only after all three lookups have returned non-null views.
      return new FragmentOrderBinding((FrameLayout) rootView, channelListView, saveButton,
          solidColorView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
