/*
 * Binds the dialog_deactivated layout, giving callers its two AppCompatButtons and its
 * title_header TextView as non-null fields. inflate creates the views and delegates to bind. bind
 * checks the three ids in order and throws, naming the first absent one, instead of returning a
 * partial binding.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

public final class DialogDeactivatedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton deviceDeactivatedBtn;

  @NonNull
  public final AppCompatButton deviceReloginBtn;

  @NonNull
  public final TextView titleHeader;

  private DialogDeactivatedBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton deviceDeactivatedBtn, @NonNull AppCompatButton deviceReloginBtn,
      @NonNull TextView titleHeader) {
    this.rootView = rootView;
    this.deviceDeactivatedBtn = deviceDeactivatedBtn;
    this.deviceReloginBtn = deviceReloginBtn;
    this.titleHeader = titleHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeactivatedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeactivatedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached, so the root rather than parent comes back.
    // attachToParent true requires a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.dialog_deactivated, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeactivatedBinding bind(@NonNull View rootView) {
    // The first view that cannot be found leaves the block with its id still in "id".
    int id;
    missingId: {
      // Checked before deviceReloginBtn and title_header, so this id is the one reported when more
      // than one view is missing.
      id = R.id.deviceDeactivatedBtn;
      AppCompatButton deviceDeactivatedBtn = ViewBindings.findChildViewById(rootView, id);
      if (deviceDeactivatedBtn == null) {
        break missingId;
      }

      id = R.id.deviceReloginBtn;
      AppCompatButton deviceReloginBtn = ViewBindings.findChildViewById(rootView, id);
      if (deviceReloginBtn == null) {
        break missingId;
      }

      // This is the same id as the title field in DialogErrorBinding. Each binding searches only
      // its own root, so the two do not clash.
      id = R.id.title_header;
      TextView titleHeader = ViewBindings.findChildViewById(rootView, id);
      if (titleHeader == null) {
        break missingId;
      }

      return new DialogDeactivatedBinding((LinearLayout) rootView, deviceDeactivatedBtn,
          deviceReloginBtn, titleHeader);
    }
    // getResourceName makes the message name the view as package:id/entry rather than as an int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
