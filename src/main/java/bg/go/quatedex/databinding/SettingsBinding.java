/*
 * Gives typed access to the settings layout's root RelativeLayout and its seven TextView children.
 * inflate builds the view tree from R.layout.settings, optionally adds it to a parent, and hands
 * the tree to bind. bind looks up each child by id in a fixed order. The constructor is private
 * and only bind calls it, so any binding that exists has every field set.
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

public final class SettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView checkBoxAutoStart;

  @NonNull
  public final TextView checkBoxCompactEPG;

  @NonNull
  public final TextView checkBoxLiteEPG;

  @NonNull
  public final TextView textViewChangePIN;

  @NonNull
  public final TextView textViewMoveAmount;

  @NonNull
  public final TextView textViewReorderChannels;

  @NonNull
  public final TextView textViewVersion;

  /**
   * Only reachable from bind, after every child lookup has succeeded.
   */
  private SettingsBinding(@NonNull RelativeLayout rootView, @NonNull TextView checkBoxAutoStart,
      @NonNull TextView checkBoxCompactEPG, @NonNull TextView checkBoxLiteEPG,
      @NonNull TextView textViewChangePIN, @NonNull TextView textViewMoveAmount,
      @NonNull TextView textViewReorderChannels, @NonNull TextView textViewVersion) {
    this.rootView = rootView;
    this.checkBoxAutoStart = checkBoxAutoStart;
    this.checkBoxCompactEPG = checkBoxCompactEPG;
    this.checkBoxLiteEPG = checkBoxLiteEPG;
    this.textViewChangePIN = textViewChangePIN;
    this.textViewMoveAmount = textViewMoveAmount;
    this.textViewReorderChannels = textViewReorderChannels;
    this.textViewVersion = textViewVersion;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attaching, the returned root is detached, so the caller must add
    // getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, which is
    // what bind needs. The parent, if given, still supplies the layout parameters.
    View root = inflater.inflate(R.layout.settings, parent, false);
    if (attachToParent) {
      // Attaching is done here instead of by inflate. With attachToParent true and a null parent,
      // this line throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Any view that cannot be found breaks out to the error below with its id.
    int id;
    // Each failed lookup leaves id set to the view that was missing, so the code after this block
    // can report it.
    missingId: {
      id = R.id.checkBoxAutoStart;
      TextView checkBoxAutoStart = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxAutoStart == null) {
        break missingId;
      }

      id = R.id.checkBoxCompactEPG;
      TextView checkBoxCompactEPG = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxCompactEPG == null) {
        break missingId;
      }

      id = R.id.checkBoxLiteEPG;
      TextView checkBoxLiteEPG = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxLiteEPG == null) {
        break missingId;
      }

      id = R.id.textViewChangePIN;
      TextView textViewChangePIN = ViewBindings.findChildViewById(rootView, id);
      if (textViewChangePIN == null) {
        break missingId;
      }

      id = R.id.textViewMoveAmount;
      TextView textViewMoveAmount = ViewBindings.findChildViewById(rootView, id);
      if (textViewMoveAmount == null) {
        break missingId;
      }

      id = R.id.textViewReorderChannels;
      TextView textViewReorderChannels = ViewBindings.findChildViewById(rootView, id);
      if (textViewReorderChannels == null) {
        break missingId;
      }

      id = R.id.textViewVersion;
      TextView textViewVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewVersion == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a RelativeLayout. Any other root type throws
      // ClassCastException here.
      return new SettingsBinding((RelativeLayout) rootView, checkBoxAutoStart, checkBoxCompactEPG,
          checkBoxLiteEPG, textViewChangePIN, textViewMoveAmount, textViewReorderChannels,
          textViewVersion);
    }
    // getResourceName turns the numeric id into its "package:id/name" form, so the message names
    // the view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
