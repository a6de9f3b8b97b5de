/*
 * Wraps the dialog_help layout so callers reach its OK button and title header through typed
 * fields instead of repeated lookups. Callers either inflate the layout here or hand an
 * already-inflated root to bind, and both paths end in bind. It checks that each required child
 * exists before any instance is built, so a constructed binding never holds a null view.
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

/**
 * One instance is tied to one inflated dialog_help tree, and its final fields never change after
 * bind.
 */
public final class DialogHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton okBtn;

  @NonNull
  public final TextView titleHeader;

  private DialogHelpBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton okBtn,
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
  public static DialogHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while telling the inflater not to attach lets the root take layout parameters
    // from that parent. Attaching happens separately and only when attachToParent is true, and
    // then parent must not be null.
    View root = inflater.inflate(R.layout.dialog_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHelpBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup jumps straight to the error path below while id still holds the missing
    // resource.
    missingId: {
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

      return new DialogHelpBinding((LinearLayout) rootView, okBtn, titleHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
