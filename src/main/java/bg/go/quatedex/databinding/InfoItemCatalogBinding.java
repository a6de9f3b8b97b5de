/*
 * Binds info_item_catalog, a LinearLayout holding six text views: date, day of week, description,
 * end time, start time and a separator. Both inflate overloads and direct calls reach bind, which
 * checks the six ids one after another and throws on the first absent one. The constructed object
 * keeps final references, so callers can set text on those fields without null checks.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

/**
 * One instance maps one inflated info_item_catalog tree, and its fields never change after bind.
 */
public final class InfoItemCatalogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView catalogItemDate;

  @NonNull
  public final TextView catalogItemDayOfWeek;

  @NonNull
  public final TextView catalogItemDescription;

  @NonNull
  public final TextView catalogItemEndTime;

  @NonNull
  public final TextView catalogItemStartTime;

  @NonNull
  public final TextView textViewSeparator;

  /**
   * Private, and its only caller is bind, after every argument has passed its null check.
   */
  private InfoItemCatalogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView catalogItemDate, @NonNull TextView catalogItemDayOfWeek,
      @NonNull TextView catalogItemDescription, @NonNull TextView catalogItemEndTime,
      @NonNull TextView catalogItemStartTime, @NonNull TextView textViewSeparator) {
    this.rootView = rootView;
    this.catalogItemDate = catalogItemDate;
    this.catalogItemDayOfWeek = catalogItemDayOfWeek;
    this.catalogItemDescription = catalogItemDescription;
    this.catalogItemEndTime = catalogItemEndTime;
    this.catalogItemStartTime = catalogItemStartTime;
    this.textViewSeparator = textViewSeparator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoItemCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoItemCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout parameters from parent and
    // leaves attaching to the flag below.
    View root = inflater.inflate(R.layout.info_item_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoItemCatalogBinding bind(@NonNull View rootView) {
    int id;
    // The label turns a chain of lookups into one shared failure path. If catalogItemEndTime is
    // missing, the first three lookups succeed, the fourth breaks, and the message names
    // catalogItemEndTime.
    missingId: {
      id = R.id.catalogItemDate;
      TextView catalogItemDate = ViewBindings.findChildViewById(rootView, id);
      if (catalogItemDate == null) {
        break missingId;
      }

      id = R.id.catalogItemDayOfWeek;
      TextView catalogItemDayOfWeek = ViewBindings.findChildViewById(rootView, id);
      if (catalogItemDayOfWeek == null) {
        break missingId;
      }

      id = R.id.catalogItemDescription;
      TextView catalogItemDescription = ViewBindings.findChildViewById(rootView, id);
      if (catalogItemDescription == null) {
        break missingId;
      }

      id = R.id.catalogItemEndTime;
      TextView catalogItemEndTime = ViewBindings.findChildViewById(rootView, id);
      if (catalogItemEndTime == null) {
        break missingId;
      }

      id = R.id.catalogItemStartTime;
      TextView catalogItemStartTime = ViewBindings.findChildViewById(rootView, id);
      if (catalogItemStartTime == null) {
        break missingId;
      }

      id = R.id.textViewSeparator;
      TextView textViewSeparator = ViewBindings.findChildViewById(rootView, id);
      if (textViewSeparator == null) {
        break missingId;
      }

      // The cast requires the root element of the layout to be a LinearLayout; any other root type
      // throws ClassCastException.
      return new InfoItemCatalogBinding((LinearLayout) rootView, catalogItemDate,
          catalogItemDayOfWeek, catalogItemDescription, catalogItemEndTime, catalogItemStartTime,
          textViewSeparator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Java keeps labels and local variables in separate namespaces, so reusing the name missingId
    // for this variable is legal.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
