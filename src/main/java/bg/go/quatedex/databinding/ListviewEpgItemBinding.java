/*
 * Holds typed references to the views of the listview_epg_item layout, so callers can reach them
 * without searching the tree again. Both inflate overloads build the view tree and pass it to
 * bind, and bind can also take a tree that is already inflated. bind looks up all ten required
 * children in a fixed order and constructs the holder only when each one is found; otherwise it
 * throws a NullPointerException naming the first absent id. Every reference is final, so a holder
 * stays tied to the one tree it was built from.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

public final class ListviewEpgItemBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. bind casts the root to ConstraintLayout, so a tree with a
   * different root type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bgView;

  @NonNull
  public final TextView epgDate;

  @NonNull
  public final TextView epgDay;

  @NonNull
  public final TextView epgDescription;

  @NonNull
  public final TextView epgEndTime;

  @NonNull
  public final TextView epgStartTime;

  @NonNull
  public final TextView epgTitle;

  @NonNull
  public final ImageView showRec;

  @NonNull
  public final LinearLayout timeAndDateContainer;

  @NonNull
  public final LinearLayout timeContainer;

  /**
   * Private, so instances come only from bind, after every child lookup has returned non-null.
   */
  private ListviewEpgItemBinding(@NonNull ConstraintLayout rootView, @NonNull View bgView,
      @NonNull TextView epgDate, @NonNull TextView epgDay, @NonNull TextView epgDescription,
      @NonNull TextView epgEndTime, @NonNull TextView epgStartTime, @NonNull TextView epgTitle,
      @NonNull ImageView showRec, @NonNull LinearLayout timeAndDateContainer,
      @NonNull LinearLayout timeContainer) {
    this.rootView = rootView;
    this.bgView = bgView;
    this.epgDate = epgDate;
    this.epgDay = epgDay;
    this.epgDescription = epgDescription;
    this.epgEndTime = epgEndTime;
    this.epgStartTime = epgStartTime;
    this.epgTitle = epgTitle;
    this.showRec = showRec;
    this.timeAndDateContainer = timeAndDateContainer;
    this.timeContainer = timeContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListviewEpgItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListviewEpgItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the inflater derive layout params from
    // the parent without adding the view. The return value is therefore the layout's own root
    // rather than the parent; attaching happens below instead.
    View root = inflater.inflate(R.layout.listview_epg_item, parent, false);
    if (attachToParent) {
      // Whenever attachToParent is true, parent must be non-null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListviewEpgItemBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    // Lookups run in a fixed order, so when several ids are absent only the first one in this
    // sequence is reported.
    missingId: {
      id = R.id.bgView;
      View bgView = ViewBindings.findChildViewById(rootView, id);
      if (bgView == null) {
        break missingId;
      }

      id = R.id.epg_date;
      TextView epgDate = ViewBindings.findChildViewById(rootView, id);
      if (epgDate == null) {
        break missingId;
      }

      id = R.id.epg_day;
      TextView epgDay = ViewBindings.findChildViewById(rootView, id);
      if (epgDay == null) {
        break missingId;
      }

      id = R.id.epg_description;
      TextView epgDescription = ViewBindings.findChildViewById(rootView, id);
      if (epgDescription == null) {
        break missingId;
      }

      id = R.id.epg_end_time;
      TextView epgEndTime = ViewBindings.findChildViewById(rootView, id);
      if (epgEndTime == null) {
        break missingId;
      }

      id = R.id.epg_start_time;
      TextView epgStartTime = ViewBindings.findChildViewById(rootView, id);
      if (epgStartTime == null) {
        break missingId;
      }

      id = R.id.epg_title;
      TextView epgTitle = ViewBindings.findChildViewById(rootView, id);
      if (epgTitle == null) {
        break missingId;
      }

      id = R.id.show_rec;
      ImageView showRec = ViewBindings.findChildViewById(rootView, id);
      if (showRec == null) {
        break missingId;
      }

      id = R.id.time_and_date_container;
      LinearLayout timeAndDateContainer = ViewBindings.findChildViewById(rootView, id);
      if (timeAndDateContainer == null) {
        break missingId;
      }

      id = R.id.time_container;
      LinearLayout timeContainer = ViewBindings.findChildViewById(rootView, id);
      if (timeContainer == null) {
        break missingId;
      }

      return new ListviewEpgItemBinding((ConstraintLayout) rootView, bgView, epgDate, epgDay,
          epgDescription, epgEndTime, epgStartTime, epgTitle, showRec, timeAndDateContainer,
          timeContainer);
    }
    // Reached only by a break. id still holds the id whose lookup returned null, and its resource
    // name makes the exception text readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
