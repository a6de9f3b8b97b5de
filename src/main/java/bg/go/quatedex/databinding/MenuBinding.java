/*
 * Gives typed access to the eight text views of the menu layout, which is rooted in a
 * RelativeLayout. inflate creates the tree, optionally adds it to a parent, and forwards it to
 * bind. bind looks up each id in a set order and builds the holder only when every view is
 * present; otherwise it throws a NullPointerException that names the missing id. The holder does
 * not change once built, and getRoot returns the same root that was passed to bind.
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

public final class MenuBinding implements ViewBinding {
  /**
   * Private. Callers reach it through getRoot, which returns it already typed as RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView textViewCatalog;

  @NonNull
  public final TextView textViewCategories;

  @NonNull
  public final TextView textViewClose;

  @NonNull
  public final TextView textViewEPG;

  @NonNull
  public final TextView textViewInfo;

  @NonNull
  public final TextView textViewOrder;

  @NonNull
  public final TextView textViewSettings;

  @NonNull
  public final TextView textViewUpdate;

  /**
   * Private, so the only instances are those bind returns after all eight lookups have succeeded.
   */
  private MenuBinding(@NonNull RelativeLayout rootView, @NonNull TextView textViewCatalog,
      @NonNull TextView textViewCategories, @NonNull TextView textViewClose,
      @NonNull TextView textViewEPG, @NonNull TextView textViewInfo, @NonNull TextView textViewOrder,
      @NonNull TextView textViewSettings, @NonNull TextView textViewUpdate) {
    this.rootView = rootView;
    this.textViewCatalog = textViewCatalog;
    this.textViewCategories = textViewCategories;
    this.textViewClose = textViewClose;
    this.textViewEPG = textViewEPG;
    this.textViewInfo = textViewInfo;
    this.textViewOrder = textViewOrder;
    this.textViewSettings = textViewSettings;
    this.textViewUpdate = textViewUpdate;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attachToRoot false even when a parent is given, so root is the menu's
    // RelativeLayout and not the parent.
    View root = inflater.inflate(R.layout.menu, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    // The order runs from textViewCatalog to textViewUpdate. If, say, textViewEPG is absent, id is
    // left at textViewEPG and the last four lookups are skipped.
    missingId: {
      id = R.id.textViewCatalog;
      TextView textViewCatalog = ViewBindings.findChildViewById(rootView, id);
      if (textViewCatalog == null) {
        break missingId;
      }

      id = R.id.textViewCategories;
      TextView textViewCategories = ViewBindings.findChildViewById(rootView, id);
      if (textViewCategories == null) {
        break missingId;
      }

      id = R.id.textViewClose;
      TextView textViewClose = ViewBindings.findChildViewById(rootView, id);
      if (textViewClose == null) {
        break missingId;
      }

      id = R.id.textViewEPG;
      TextView textViewEPG = ViewBindings.findChildViewById(rootView, id);
      if (textViewEPG == null) {
        break missingId;
      }

      id = R.id.textViewInfo;
      TextView textViewInfo = ViewBindings.findChildViewById(rootView, id);
      if (textViewInfo == null) {
        break missingId;
      }

      id = R.id.textViewOrder;
      TextView textViewOrder = ViewBindings.findChildViewById(rootView, id);
      if (textViewOrder == null) {
        break missingId;
      }

      id = R.id.textViewSettings;
      TextView textViewSettings = ViewBindings.findChildViewById(rootView, id);
      if (textViewSettings == null) {
        break missingId;
      }

      id = R.id.textViewUpdate;
      TextView textViewUpdate = ViewBindings.findChildViewById(rootView, id);
      if (textViewUpdate == null) {
        break missingId;
      }

      // Throws a ClassCastException if the root is not a RelativeLayout.
      return new MenuBinding((RelativeLayout) rootView, textViewCatalog, textViewCategories,
          textViewClose, textViewEPG, textViewInfo, textViewOrder, textViewSettings,
          textViewUpdate);
    }
    // id holds the last value assigned before the break, which is the id of the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
