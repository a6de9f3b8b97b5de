/*
 * Binds the custom_pin_dialog layout, exposing the six EditTexts digit1 through digit6, a title
 * TextView and a further EditText, pinEditText, as non-null fields. Either inflate method produces
 * the root and hands it to bind. bind resolves the eight ids in order and either constructs the
 * binding or throws for the first missing one, so no field is ever left null.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

public final class CustomPinDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The six digit fields are distinct views with distinct ids. Nothing in this class links them,
   * so any focus movement between them or joining of their text is left to the code that uses this
   * binding.
   */
  @NonNull
  public final EditText digit1;

  @NonNull
  public final EditText digit2;

  @NonNull
  public final EditText digit3;

  @NonNull
  public final EditText digit4;

  @NonNull
  public final EditText digit5;

  @NonNull
  public final EditText digit6;

  @NonNull
  public final TextView pinDialogTitle;

  /**
   * Looked up last, after the title. It is required like the digits, so its absence fails bind
   * even when all six digits are present.
   */
  @NonNull
  public final EditText pinEditText;

  private CustomPinDialogBinding(@NonNull LinearLayout rootView, @NonNull EditText digit1,
      @NonNull EditText digit2, @NonNull EditText digit3, @NonNull EditText digit4,
      @NonNull EditText digit5, @NonNull EditText digit6, @NonNull TextView pinDialogTitle,
      @NonNull EditText pinEditText) {
    this.rootView = rootView;
    this.digit1 = digit1;
    this.digit2 = digit2;
    this.digit3 = digit3;
    this.digit4 = digit4;
    this.digit5 = digit5;
    this.digit6 = digit6;
    this.pinDialogTitle = pinDialogTitle;
    this.pinEditText = pinEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomPinDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomPinDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root rather than parent because attachToRoot is false. parent, if given,
    // only supplies LayoutParams until addView below.
    View root = inflater.inflate(R.layout.custom_pin_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomPinDialogBinding bind(@NonNull View rootView) {
    // The first view that cannot be found leaves the block with its id still in "id".
    int id;
    missingId: {
      // digit1 to digit6 are checked first and in sequence, so a layout missing both digit4 and
      // pinEditText reports digit4.
      id = R.id.digit1;
      EditText digit1 = ViewBindings.findChildViewById(rootView, id);
      if (digit1 == null) {
        break missingId;
      }

      id = R.id.digit2;
      EditText digit2 = ViewBindings.findChildViewById(rootView, id);
      if (digit2 == null) {
        break missingId;
      }

      id = R.id.digit3;
      EditText digit3 = ViewBindings.findChildViewById(rootView, id);
      if (digit3 == null) {
        break missingId;
      }

      id = R.id.digit4;
      EditText digit4 = ViewBindings.findChildViewById(rootView, id);
      if (digit4 == null) {
        break missingId;
      }

      id = R.id.digit5;
      EditText digit5 = ViewBindings.findChildViewById(rootView, id);
      if (digit5 == null) {
        break missingId;
      }

      id = R.id.digit6;
      EditText digit6 = ViewBindings.findChildViewById(rootView, id);
      if (digit6 == null) {
        break missingId;
      }

      id = R.id.pinDialogTitle;
      TextView pinDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (pinDialogTitle == null) {
        break missingId;
      }

      id = R.id.pinEditText;
      EditText pinEditText = ViewBindings.findChildViewById(rootView, id);
      if (pinEditText == null) {
        break missingId;
      }

      return new CustomPinDialogBinding((LinearLayout) rootView, digit1, digit2, digit3, digit4,
          digit5, digit6, pinDialogTitle, pinEditText);
    }
    // Reached only by a break, with id naming the failed lookup. The resource name gives the
    // message a readable package:id/name instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
