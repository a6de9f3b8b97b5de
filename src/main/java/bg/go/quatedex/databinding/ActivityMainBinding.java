/*
 * Binds the views of the activity_main layout to typed final fields so callers can reach each
 * child without their own lookups. Either inflate overload builds the layout and hands its root to
 * bind, which finds every required child by ID in a fixed order and passes them all to the private
 * constructor. A binding is therefore either created with every field non-null or not created at
 * all, because bind throws instead. The fields are final, so a binding stays tied to the one view
 * tree it was built from.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

import bg.go.quatedex.LegacyStylePlayerView;

/**
 * Holds one reference per required view of the layout; instances come only from bind, because the
 * constructor is private.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind casts the given view to RelativeLayout and
   * stores it both here and in relativeLayoutRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button catalogButton;

  @NonNull
  public final TextView clockTextView;

  @NonNull
  public final ListView epgListView;

  @NonNull
  public final LegacyStylePlayerView exoPlayerView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final Button goDownInEpgList;

  @NonNull
  public final Button goUpInEpgList;

  @NonNull
  public final Button menuButton;

  @NonNull
  public final ListView myListView;

  @NonNull
  public final ProgressBar progressBarGl;

  /**
   * Not looked up by ID: bind takes it from the root view itself, so it and getRoot() refer to the
   * same view.
   */
  @NonNull
  public final RelativeLayout relativeLayoutRoot;

  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView topChannelDescription;

  @NonNull
  public final TextView topChannelName;

  @NonNull
  public final TextView topChannelPosition;

  @NonNull
  public final TextView topDash;

  @NonNull
  public final TextView topDatetime;

  @NonNull
  public final TextView topEndTime;

  @NonNull
  public final View topLine;

  @NonNull
  public final ImageView topLogo;

  @NonNull
  public final View topRectangle;

  @NonNull
  public final ImageView topReplay;

  @NonNull
  public final TextView topRightTextView;

  @NonNull
  public final TextView topStartTime;

  /**
   * Only stores its arguments. Nine parameters are TextView and four are Button, so the argument
   * order in bind must match this list exactly, or views land in the wrong fields with no compile
   * error.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull Button catalogButton,
      @NonNull TextView clockTextView, @NonNull ListView epgListView,
      @NonNull LegacyStylePlayerView exoPlayerView, @NonNull FrameLayout fragmentContainer,
      @NonNull Button goDownInEpgList, @NonNull Button goUpInEpgList, @NonNull Button menuButton,
      @NonNull ListView myListView, @NonNull ProgressBar progressBarGl,
      @NonNull RelativeLayout relativeLayoutRoot, @NonNull RelativeLayout topBar,
      @NonNull TextView topChannelDescription, @NonNull TextView topChannelName,
      @NonNull TextView topChannelPosition, @NonNull TextView topDash,
      @NonNull TextView topDatetime, @NonNull TextView topEndTime, @NonNull View topLine,
      @NonNull ImageView topLogo, @NonNull View topRectangle, @NonNull ImageView topReplay,
      @NonNull TextView topRightTextView, @NonNull TextView topStartTime) {
    this.rootView = rootView;
    this.catalogButton = catalogButton;
    this.clockTextView = clockTextView;
    this.epgListView = epgListView;
    this.exoPlayerView = exoPlayerView;
    this.fragmentContainer = fragmentContainer;
    this.goDownInEpgList = goDownInEpgList;
    this.goUpInEpgList = goUpInEpgList;
    this.menuButton = menuButton;
    this.myListView = myListView;
    this.progressBarGl = progressBarGl;
    this.relativeLayoutRoot = relativeLayoutRoot;
    this.topBar = topBar;
    this.topChannelDescription = topChannelDescription;
    this.topChannelName = topChannelName;
    this.topChannelPosition = topChannelPosition;
    this.topDash = topDash;
    this.topDatetime = topDatetime;
    this.topEndTime = topEndTime;
    this.topLine = topLine;
    this.topLogo = topLogo;
    this.topRectangle = topRectangle;
    this.topReplay = topReplay;
    this.topRightTextView = topRightTextView;
    this.topStartTime = topStartTime;
  }

  /**
   * Satisfies ViewBinding with the root stored by the constructor, with the return type narrowed
   * to RelativeLayout.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root has no parent and the caller
    // must place it in a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so that inflate returns the layout root itself rather than
    // the parent; parent is still passed so the root's layout parameters can be built from it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its resource ID.
    int id;
    missingId: {
      // Lookups run in a fixed order and stop at the first missing view, so only that one is
      // reported even if later ones are missing too.
      id = R.id.catalogButton;
      // findChildViewById is generic, so each result is cast to the variable's type; a view under
      // this ID of an unrelated class throws ClassCastException instead of reaching the
      // missing-view error.
      Button catalogButton = ViewBindings.findChildViewById(rootView, id);
      if (catalogButton == null) {
        break missingId;
      }

      // id is set before each lookup so that it still names the failed view afterwards; for
      // example, if catalogButton is found but clockTextView is not, id stays R.id.clockTextView
      // when control leaves the block.
      id = R.id.clockTextView;
      TextView clockTextView = ViewBindings.findChildViewById(rootView, id);
      if (clockTextView == null) {
        break missingId;
      }

      id = R.id.epg_list_view;
      ListView epgListView = ViewBindings.findChildViewById(rootView, id);
      if (epgListView == null) {
        break missingId;
      }

      id = R.id.exoPlayerView;
      LegacyStylePlayerView exoPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayerView == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.goDownInEpgList;
      Button goDownInEpgList = ViewBindings.findChildViewById(rootView, id);
      if (goDownInEpgList == null) {
        break missingId;
      }

      id = R.id.goUpInEpgList;
      Button goUpInEpgList = ViewBindings.findChildViewById(rootView, id);
      if (goUpInEpgList == null) {
        break missingId;
      }

      id = R.id.menuButton;
      Button menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.my_list_view;
      ListView myListView = ViewBindings.findChildViewById(rootView, id);
      if (myListView == null) {
        break missingId;
      }

      id = R.id.progressBarGl;
      ProgressBar progressBarGl = ViewBindings.findChildViewById(rootView, id);
      if (progressBarGl == null) {
        break missingId;
      }

      // Taken from rootView by a cast instead of by ID; a root that is not a RelativeLayout throws
      // ClassCastException here rather than the missing-view error.
      RelativeLayout relativeLayoutRoot = (RelativeLayout) rootView;

      id = R.id.top_bar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.top_channel_description;
      TextView topChannelDescription = ViewBindings.findChildViewById(rootView, id);
      if (topChannelDescription == null) {
        break missingId;
      }

      id = R.id.top_channel_name;
      TextView topChannelName = ViewBindings.findChildViewById(rootView, id);
      if (topChannelName == null) {
        break missingId;
      }

      id = R.id.top_channel_position;
      TextView topChannelPosition = ViewBindings.findChildViewById(rootView, id);
      if (topChannelPosition == null) {
        break missingId;
      }

      id = R.id.top_dash;
      TextView topDash = ViewBindings.findChildViewById(rootView, id);
      if (topDash == null) {
        break missingId;
      }

      id = R.id.top_datetime;
      TextView topDatetime = ViewBindings.findChildViewById(rootView, id);
      if (topDatetime == null) {
        break missingId;
      }

      id = R.id.top_end_time;
      TextView topEndTime = ViewBindings.findChildViewById(rootView, id);
      if (topEndTime == null) {
        break missingId;
      }

      id = R.id.top_line;
      View topLine = ViewBindings.findChildViewById(rootView, id);
      if (topLine == null) {
        break missingId;
      }

      id = R.id.top_logo;
      ImageView topLogo = ViewBindings.findChildViewById(rootView, id);
      if (topLogo == null) {
        break missingId;
      }

      id = R.id.top_rectangle;
      View topRectangle = ViewBindings.findChildViewById(rootView, id);
      if (topRectangle == null) {
        break missingId;
      }

      id = R.id.top_replay;
      ImageView topReplay = ViewBindings.findChildViewById(rootView, id);
      if (topReplay == null) {
        break missingId;
      }

      id = R.id.topRightTextView;
      TextView topRightTextView = ViewBindings.findChildViewById(rootView, id);
      if (topRightTextView == null) {
        break missingId;
      }

      id = R.id.top_start_time;
      TextView topStartTime = ViewBindings.findChildViewById(rootView, id);
      if (topStartTime == null) {
        break missingId;
      }

      // Reached only when all twenty-three lookups succeeded; the argument order mirrors the
      // constructor's parameter list.
      return new ActivityMainBinding((RelativeLayout) rootView, catalogButton, clockTextView,
          epgListView, exoPlayerView, fragmentContainer, goDownInEpgList, goUpInEpgList, menuButton,
          myListView, progressBarGl, relativeLayoutRoot, topBar, topChannelDescription,
          topChannelName, topChannelPosition, topDash, topDatetime, topEndTime, topLine, topLogo,
          topRectangle, topReplay, topRightTextView, topStartTime);
    }
    // id holds the ID of the lookup that failed; getResourceName turns it into the full resource
    // name, so the message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned on this path, and the exception also propagates out of both inflate
    // overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
