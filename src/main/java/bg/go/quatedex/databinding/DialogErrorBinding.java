/*
 * Binds the dialog_error layout to its okBtn button and title_header TextView through the usual
 * inflate-then-bind path. bind checks both ids and either returns a binding holding both or throws
 * naming the missing one.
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

public final class DialogErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton okBtn;

  @NonNull
  public final TextView titleHeader;

  private DialogErrorBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton okBtn,
      @NonNull TextView titleHeader) {
    this.rootView = rootView;
    this.okBtn = okBtn;
    this.titleHeader = titleHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflated root is what reaches bind. parent must be non-null if
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogErrorBinding bind(@NonNull View rootView) {
    // The first view that cannot be found leaves the block with its id still in "id".
    int id;
    missingId: {
      // okBtn is checked first, so if both views are missing the message names okBtn.
      id = R.id.okBtn;
      AppCompatButton okBtn = ViewBindings.findChildViewById(rootView, id);
      if (okBtn == null) {
        break missingId;
      }

      id = R.id.title_header;
      TextView titleHeader = ViewBindings.findChildViewById(rootView, id);
      if (titleHeader == null) {
        break missingId;
      }

      // The root cast means the top element of dialog_error must be a LinearLayout or a subclass
      // of it.
      return new DialogErrorBinding((LinearLayout) rootView, okBtn, titleHeader);
    }
    // The NullPointerException carries the full resource name, for example ending in
    // :id/title_header when only the title is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
