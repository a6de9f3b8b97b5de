/*
 * Binds the eleven views of the menu_settings layout, rooted in a RelativeLayout, into final
 * public fields. Every field is typed TextView, including those named checkBox..., so the layout
 * may use TextView or any subclass of it under those ids. The inflate overloads create the tree
 * and hand it to bind. bind checks the ids in the order the fields are declared and returns a
 * holder only when every view is found; otherwise it throws a NullPointerException naming the
 * first absent id.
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

public final class MenuSettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared as TextView, so callers see only TextView methods here; anything a subclass adds
   * needs a cast by the caller.
   */
  @NonNull
  public final TextView checkBoxAutoStart;

  @NonNull
  public final TextView checkBoxClock;

  @NonNull
  public final TextView checkBoxCompactEPG;

  @NonNull
  public final TextView checkBoxEpgList;

  @NonNull
  public final TextView checkBoxLiteEPG;

  @NonNull
  public final TextView checkBoxSaveProgress;

  @NonNull
  public final TextView checkBoxSync;

  @NonNull
  public final TextView checkBoxUsePin;

  @NonNull
  public final TextView textViewChangePIN;

  @NonNull
  public final TextView textViewLogout;

  @NonNull
  public final TextView textViewMoveAmount;

  /**
   * Private; bind is its only caller and passes the eleven views in declaration order.
   */
  private MenuSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView checkBoxAutoStart, @NonNull TextView checkBoxClock,
      @NonNull TextView checkBoxCompactEPG, @NonNull TextView checkBoxEpgList,
      @NonNull TextView checkBoxLiteEPG, @NonNull TextView checkBoxSaveProgress,
      @NonNull TextView checkBoxSync, @NonNull TextView checkBoxUsePin,
      @NonNull TextView textViewChangePIN, @NonNull TextView textViewLogout,
      @NonNull TextView textViewMoveAmount) {
    this.rootView = rootView;
    this.checkBoxAutoStart = checkBoxAutoStart;
    this.checkBoxClock = checkBoxClock;
    this.checkBoxCompactEPG = checkBoxCompactEPG;
    this.checkBoxEpgList = checkBoxEpgList;
    this.checkBoxLiteEPG = checkBoxLiteEPG;
    this.checkBoxSaveProgress = checkBoxSaveProgress;
    this.checkBoxSync = checkBoxSync;
    this.checkBoxUsePin = checkBoxUsePin;
    this.textViewChangePIN = textViewChangePIN;
    this.textViewLogout = textViewLogout;
    this.textViewMoveAmount = textViewMoveAmount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the root is neither attached nor given layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeping attachToRoot false makes root the settings layout itself, even when a parent is
    // supplied for layout params.
    View root = inflater.inflate(R.layout.menu_settings, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuSettingsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    // Example: if checkBoxAutoStart through checkBoxUsePin all resolve but textViewChangePIN does
    // not, the break leaves id at textViewChangePIN. The lookups for textViewLogout and
    // textViewMoveAmount never run.
    missingId: {
      id = R.id.checkBoxAutoStart;
      TextView checkBoxAutoStart = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxAutoStart == null) {
        break missingId;
      }

      id = R.id.checkBoxClock;
      TextView checkBoxClock = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxClock == null) {
        break missingId;
      }

      id = R.id.checkBoxCompactEPG;
      TextView checkBoxCompactEPG = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxCompactEPG == null) {
        break missingId;
      }

      id = R.id.checkBoxEpgList;
      TextView checkBoxEpgList = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxEpgList == null) {
        break missingId;
      }

      id = R.id.checkBoxLiteEPG;
      TextView checkBoxLiteEPG = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxLiteEPG == null) {
        break missingId;
      }

      id = R.id.checkBoxSaveProgress;
      TextView checkBoxSaveProgress = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxSaveProgress == null) {
        break missingId;
      }

      id = R.id.checkBoxSync;
      TextView checkBoxSync = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxSync == null) {
        break missingId;
      }

      id = R.id.checkBoxUsePin;
      TextView checkBoxUsePin = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxUsePin == null) {
        break missingId;
      }

      id = R.id.textViewChangePIN;
      TextView textViewChangePIN = ViewBindings.findChildViewById(rootView, id);
      if (textViewChangePIN == null) {
        break missingId;
      }

      id = R.id.textViewLogout;
      TextView textViewLogout = ViewBindings.findChildViewById(rootView, id);
      if (textViewLogout == null) {
        break missingId;
      }

      id = R.id.textViewMoveAmount;
      TextView textViewMoveAmount = ViewBindings.findChildViewById(rootView, id);
      if (textViewMoveAmount == null) {
        break missingId;
      }

      // The cast succeeds only when the layout's root is a RelativeLayout.
      return new MenuSettingsBinding((RelativeLayout) rootView, checkBoxAutoStart, checkBoxClock,
          checkBoxCompactEPG, checkBoxEpgList, checkBoxLiteEPG, checkBoxSaveProgress, checkBoxSync,
          checkBoxUsePin, textViewChangePIN, textViewLogout, textViewMoveAmount);
    }
    // The resource name of the last assigned id goes into the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
