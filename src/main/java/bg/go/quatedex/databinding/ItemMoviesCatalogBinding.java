/*
 * Binds item_movies_catalog, a LinearLayout row that combines a channel logo and title with date,
 * weekday, description, start and end times and a separator text. Callers either inflate the row
 * here or pass an existing one to bind, and both routes run the same eight null-checked lookups in
 * a fixed order. The first absent view stops construction with an exception naming its resource. A
 * returned binding therefore always has all eight fields set, and each field stays bound to the
 * same view for the object's life.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

public final class ItemMoviesCatalogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView catalogChannelLogo;

  @NonNull
  public final TextView catalogDate;

  @NonNull
  public final TextView catalogDayOfWeek;

  @NonNull
  public final TextView catalogDescription;

  @NonNull
  public final TextView catalogEndTime;

  @NonNull
  public final TextView catalogStartTime;

  @NonNull
  public final TextView catalogTitle;

  @NonNull
  public final TextView textViewSeparator;

  /**
   * Several parameters share the TextView type, so swapping two of them would still compile. The
   * argument order in bind is what keeps each field matched to its view.
   */
  private ItemMoviesCatalogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView catalogChannelLogo, @NonNull TextView catalogDate,
      @NonNull TextView catalogDayOfWeek, @NonNull TextView catalogDescription,
      @NonNull TextView catalogEndTime, @NonNull TextView catalogStartTime,
      @NonNull TextView catalogTitle, @NonNull TextView textViewSeparator) {
    this.rootView = rootView;
    this.catalogChannelLogo = catalogChannelLogo;
    this.catalogDate = catalogDate;
    this.catalogDayOfWeek = catalogDayOfWeek;
    this.catalogDescription = catalogDescription;
    this.catalogEndTime = catalogEndTime;
    this.catalogStartTime = catalogStartTime;
    this.catalogTitle = catalogTitle;
    this.textViewSeparator = textViewSeparator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout instance on each call: the root that was passed to bind.
    return rootView;
  }

  @NonNull
  public static ItemMoviesCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMoviesCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null here, in which case the root gets no layout parameters from a parent and
    // attachToParent must be false.
    View root = inflater.inflate(R.layout.item_movies_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMoviesCatalogBinding bind(@NonNull View rootView) {
    int id;
    // Eight lookups share one failure exit. For example, when only textViewSeparator is missing,
    // seven lookups succeed and the eighth breaks with id set to textViewSeparator.
    missingId: {
      id = R.id.catalogChannelLogo;
      ImageView catalogChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (catalogChannelLogo == null) {
        break missingId;
      }

      id = R.id.catalogDate;
      TextView catalogDate = ViewBindings.findChildViewById(rootView, id);
      if (catalogDate == null) {
        break missingId;
      }

      id = R.id.catalogDayOfWeek;
      TextView catalogDayOfWeek = ViewBindings.findChildViewById(rootView, id);
      if (catalogDayOfWeek == null) {
        break missingId;
      }

      id = R.id.catalogDescription;
      TextView catalogDescription = ViewBindings.findChildViewById(rootView, id);
      if (catalogDescription == null) {
        break missingId;
      }

      id = R.id.catalogEndTime;
      TextView catalogEndTime = ViewBindings.findChildViewById(rootView, id);
      if (catalogEndTime == null) {
        break missingId;
      }

      id = R.id.catalogStartTime;
      TextView catalogStartTime = ViewBindings.findChildViewById(rootView, id);
      if (catalogStartTime == null) {
        break missingId;
      }

      id = R.id.catalogTitle;
      TextView catalogTitle = ViewBindings.findChildViewById(rootView, id);
      if (catalogTitle == null) {
        break missingId;
      }

      id = R.id.textViewSeparator;
      TextView textViewSeparator = ViewBindings.findChildViewById(rootView, id);
      if (textViewSeparator == null) {
        break missingId;
      }

      return new ItemMoviesCatalogBinding((LinearLayout) rootView, catalogChannelLogo, catalogDate,
          catalogDayOfWeek, catalogDescription, catalogEndTime, catalogStartTime, catalogTitle,
          textViewSeparator);
    }
    // Runs only after a break, turning the numeric id into a package:id/entry resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
