/*
 * Gives typed access to the dialog_version layout's title header and its OK button. Both inflate
 * overloads end in bind, which resolves the title header and then the button and fails on the
 * first one that is absent. Callers therefore get either a full binding or an exception naming the
 * missing id.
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

public final class DialogVersionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView titleHeader;

  @NonNull
  public final AppCompatButton verOkBtn;

  private DialogVersionBinding(@NonNull LinearLayout rootView, @NonNull TextView titleHeader,
      @NonNull AppCompatButton verOkBtn) {
    this.rootView = rootView;
    this.titleHeader = titleHeader;
    this.verOkBtn = verOkBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVersionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets attachToRoot false here, and the manual addView below is what
    // attaches, so the root is added at most once.
    View root = inflater.inflate(R.layout.dialog_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVersionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.title_header;
      TextView titleHeader = ViewBindings.findChildViewById(rootView, id);
      if (titleHeader == null) {
        break missingId;
      }

      id = R.id.verOkBtn;
      AppCompatButton verOkBtn = ViewBindings.findChildViewById(rootView, id);
      if (verOkBtn == null) {
        break missingId;
      }

      return new DialogVersionBinding((LinearLayout) rootView, titleHeader, verOkBtn);
    }
    // getResourceName turns the numeric id into its readable package:type/entry form for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // This line is reached only when a child was absent, and the message names that view; for
    // example it names the button when only the title was found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
