/*
 * Binds the eleven child views of the listview_item layout, which has a RelativeLayout at its
 * root, into one object of final references. Both inflate overloads create the view tree and
 * forward it to bind, which can also be called on an existing tree. bind resolves every id in
 * sequence and either returns a complete holder or throws, naming the first id it could not find.
 * Callers then read the public fields instead of searching the tree themselves.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

public final class ListviewItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Filled from the view with id bg; the field name differs from that id.
   */
  @NonNull
  public final View bg_2;

  @NonNull
  public final View blackLine;

  @NonNull
  public final ImageView channelLogo;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final TextView channelNumber;

  /**
   * Typed ImageView, as is channelLogo. If the layout places another kind of view under this id,
   * bind fails with a ClassCastException at that lookup.
   */
  @NonNull
  public final ImageView channelRec;

  @NonNull
  public final TextView dash;

  @NonNull
  public final TextView endTime;

  @NonNull
  public final View redLine;

  @NonNull
  public final TextView showTitle;

  @NonNull
  public final TextView startTime;

  /**
   * Only bind calls this, passing the views in the same order as the fields are assigned below.
   */
  private ListviewItemBinding(@NonNull RelativeLayout rootView, @NonNull View bg2,
      @NonNull View blackLine, @NonNull ImageView channelLogo, @NonNull TextView channelName,
      @NonNull TextView channelNumber, @NonNull ImageView channelRec, @NonNull TextView dash,
      @NonNull TextView endTime, @NonNull View redLine, @NonNull TextView showTitle,
      @NonNull TextView startTime) {
    this.rootView = rootView;
    this.bg_2 = bg2;
    this.blackLine = blackLine;
    this.channelLogo = channelLogo;
    this.channelName = channelName;
    this.channelNumber = channelNumber;
    this.channelRec = channelRec;
    this.dash = dash;
    this.endTime = endTime;
    this.redLine = redLine;
    this.showTitle = showTitle;
    this.startTime = startTime;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListviewItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the root is neither attached nor given layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListviewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is this layout's root; a non-null parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.listview_item, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListviewItemBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    // Each step assigns id before its search, so after a break id names exactly the view that was
    // absent. For example, if bg and black_line resolve but channel_logo does not, the error names
    // channel_logo, and the remaining eight lookups never run.
    missingId: {
      id = R.id.bg;
      View bg2 = ViewBindings.findChildViewById(rootView, id);
      if (bg2 == null) {
        break missingId;
      }

      id = R.id.black_line;
      View blackLine = ViewBindings.findChildViewById(rootView, id);
      if (blackLine == null) {
        break missingId;
      }

      id = R.id.channel_logo;
      ImageView channelLogo = ViewBindings.findChildViewById(rootView, id);
      if (channelLogo == null) {
        break missingId;
      }

      id = R.id.channel_name;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.channel_number;
      TextView channelNumber = ViewBindings.findChildViewById(rootView, id);
      if (channelNumber == null) {
        break missingId;
      }

      id = R.id.channel_rec;
      ImageView channelRec = ViewBindings.findChildViewById(rootView, id);
      if (channelRec == null) {
        break missingId;
      }

      id = R.id.dash;
      TextView dash = ViewBindings.findChildViewById(rootView, id);
      if (dash == null) {
        break missingId;
      }

      id = R.id.end_time;
      TextView endTime = ViewBindings.findChildViewById(rootView, id);
      if (endTime == null) {
        break missingId;
      }

      id = R.id.red_line;
      View redLine = ViewBindings.findChildViewById(rootView, id);
      if (redLine == null) {
        break missingId;
      }

      id = R.id.show_title;
      TextView showTitle = ViewBindings.findChildViewById(rootView, id);
      if (showTitle == null) {
        break missingId;
      }

      id = R.id.start_time;
      TextView startTime = ViewBindings.findChildViewById(rootView, id);
      if (startTime == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a RelativeLayout.
      return new ListviewItemBinding((RelativeLayout) rootView, bg2, blackLine, channelLogo,
          channelName, channelNumber, channelRec, dash, endTime, redLine, showTitle, startTime);
    }
    // Turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
