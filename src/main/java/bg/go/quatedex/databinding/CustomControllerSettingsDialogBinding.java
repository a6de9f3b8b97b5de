/*
 * Binds the custom_controller_settings_dialog layout, a LinearLayout root holding four
 * NumberPickers, four TextViews and an AppCompatButton. Either inflate overload builds the tree
 * and hands it to bind, which finds all nine children by ID in a fixed order and throws on the
 * first one that is absent. The binding only exposes the views; reading or configuring the pickers
 * is left to the caller.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

/**
 * Instances come only from bind, so every public field is non-null once a caller holds one.
 */
public final class CustomControllerSettingsDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView column;

  @NonNull
  public final NumberPicker controllerMinutesPicker;

  @NonNull
  public final NumberPicker controllerSecondsPicker;

  @NonNull
  public final TextView controllerSettingsDialogTitle;

  @NonNull
  public final AppCompatButton saveButton;

  @NonNull
  public final TextView sliderColumn;

  @NonNull
  public final NumberPicker sliderMinutesPicker;

  @NonNull
  public final NumberPicker sliderSecondsPicker;

  @NonNull
  public final TextView sliderSettingsDialogTitle;

  /**
   * Stores its arguments unchanged; four NumberPicker and four TextView parameters share types, so
   * swapped arguments in bind would still compile and bind the wrong views.
   */
  private CustomControllerSettingsDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView column, @NonNull NumberPicker controllerMinutesPicker,
      @NonNull NumberPicker controllerSecondsPicker, @NonNull TextView controllerSettingsDialogTitle,
      @NonNull AppCompatButton saveButton, @NonNull TextView sliderColumn,
      @NonNull NumberPicker sliderMinutesPicker, @NonNull NumberPicker sliderSecondsPicker,
      @NonNull TextView sliderSettingsDialogTitle) {
    this.rootView = rootView;
    this.column = column;
    this.controllerMinutesPicker = controllerMinutesPicker;
    this.controllerSecondsPicker = controllerSecondsPicker;
    this.controllerSettingsDialogTitle = controllerSettingsDialogTitle;
    this.saveButton = saveButton;
    this.sliderColumn = sliderColumn;
    this.sliderMinutesPicker = sliderMinutesPicker;
    this.sliderSecondsPicker = sliderSecondsPicker;
    this.sliderSettingsDialogTitle = sliderSettingsDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomControllerSettingsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the returned root stays detached until the caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomControllerSettingsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attaching off so the layout root itself comes back, while parent still
    // supplies the layout parameters; attaching happens by hand below.
    View root = inflater.inflate(R.layout.custom_controller_settings_dialog, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomControllerSettingsDialogBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its resource ID.
    int id;
    missingId: {
      // Lookup order decides which ID is reported when several views are missing: only the first
      // absent one is named, starting here with column.
      id = R.id.column;
      TextView column = ViewBindings.findChildViewById(rootView, id);
      if (column == null) {
        break missingId;
      }

      id = R.id.controllerMinutesPicker;
      // The generic lookup result is cast to NumberPicker on assignment, so a view of another
      // class under this ID throws ClassCastException rather than breaking out.
      NumberPicker controllerMinutesPicker = ViewBindings.findChildViewById(rootView, id);
      if (controllerMinutesPicker == null) {
        break missingId;
      }

      id = R.id.controllerSecondsPicker;
      NumberPicker controllerSecondsPicker = ViewBindings.findChildViewById(rootView, id);
      if (controllerSecondsPicker == null) {
        break missingId;
      }

      id = R.id.controllerSettingsDialogTitle;
      TextView controllerSettingsDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (controllerSettingsDialogTitle == null) {
        break missingId;
      }

      id = R.id.saveButton;
      AppCompatButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.sliderColumn;
      TextView sliderColumn = ViewBindings.findChildViewById(rootView, id);
      if (sliderColumn == null) {
        break missingId;
      }

      id = R.id.sliderMinutesPicker;
      NumberPicker sliderMinutesPicker = ViewBindings.findChildViewById(rootView, id);
      if (sliderMinutesPicker == null) {
        break missingId;
      }

      id = R.id.sliderSecondsPicker;
      NumberPicker sliderSecondsPicker = ViewBindings.findChildViewById(rootView, id);
      if (sliderSecondsPicker == null) {
        break missingId;
      }

      id = R.id.sliderSettingsDialogTitle;
      TextView sliderSettingsDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (sliderSettingsDialogTitle == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed; rootView is cast to LinearLayout here, so a
      // different root type throws ClassCastException instead of the missing-view error.
      return new CustomControllerSettingsDialogBinding((LinearLayout) rootView, column,
          controllerMinutesPicker, controllerSecondsPicker, controllerSettingsDialogTitle,
          saveButton, sliderColumn, sliderMinutesPicker, sliderSecondsPicker,
          sliderSettingsDialogTitle);
    }
    // id holds the ID whose lookup failed; for example, if saveButton is absent, the four earlier
    // lookups succeeded and the message names saveButton's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
