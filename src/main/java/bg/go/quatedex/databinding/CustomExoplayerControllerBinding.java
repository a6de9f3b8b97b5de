/*
 * Wraps the custom_exoplayer_controller layout so callers get each required child view as a typed,
 * non-null field instead of calling findViewById themselves. A caller can inflate the layout
 * through either inflate method, and both end in bind, or it can hand an already inflated root to
 * bind directly. bind looks up all 34 child ids in a fixed order, stops at the first one that is
 * absent and throws with that id's resource name, and otherwise builds the binding in a single
 * constructor call. Beyond these final references the object holds no state, and nothing in it
 * reads or writes the views after construction.
 */
package bg.go.quatedex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import bg.go.quatedex.R;

public final class CustomExoplayerControllerBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts it to LinearLayout, so a layout whose top element is another
   * view type fails with a ClassCastException instead of the missing-view message.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is set once in the constructor from a lookup in bind that was already
   * checked against null, so none of them is null after construction.
   */
  @NonNull
  public final ImageButton downButton;

  @NonNull
  public final ImageButton epgButton;

  /**
   * The ...Info ImageView and ...Text TextView fields sit beside the ImageButton with the same
   * prefix, but each is its own required id, so a layout with the button but without one of its
   * pair still fails in bind.
   */
  @NonNull
  public final ImageView epgButtonInfo;

  @NonNull
  public final TextView epgButtonText;

  /**
   * Found among the descendants of rootView, so this is a LinearLayout nested below the root and
   * never the root itself.
   */
  @NonNull
  public final LinearLayout exoController;

  @NonNull
  public final LinearLayout exoControllerInfo;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final ImageButton exoFfwd;

  @NonNull
  public final ImageView exoFfwdInfo;

  @NonNull
  public final TextView exoFfwdText;

  @NonNull
  public final ImageButton exoNextShow;

  @NonNull
  public final ImageView exoNextShowInfo;

  @NonNull
  public final TextView exoNextShowText;

  @NonNull
  public final ImageButton exoPause;

  @NonNull
  public final ImageView exoPauseInfo;

  @NonNull
  public final TextView exoPauseText;

  @NonNull
  public final ImageButton exoPlay;

  @NonNull
  public final ImageView exoPlayInfo;

  @NonNull
  public final TextView exoPlayText;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final ImageButton exoPrev;

  @NonNull
  public final ImageView exoPrevInfo;

  @NonNull
  public final TextView exoPrevText;

  @NonNull
  public final ImageButton exoRepeatShow;

  @NonNull
  public final ImageView exoRepeatShowInfo;

  @NonNull
  public final TextView exoRepeatShowText;

  @NonNull
  public final ImageButton exoRew;

  @NonNull
  public final ImageView exoRewInfo;

  @NonNull
  public final TextView exoRewText;

  @NonNull
  public final ImageButton speedButton;

  @NonNull
  public final ImageView speedButtonInfo;

  @NonNull
  public final TextView speedButtonText;

  /**
   * Typed as android.widget.SeekBar, so the element with id time_bar must be a SeekBar or a
   * subclass of it, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final SeekBar timeBar;

  @NonNull
  public final ImageButton upButton;

  /**
   * Private, so instances come only from bind, which guarantees that every argument was found.
   * Many neighbouring parameters share a type, so a swapped argument in bind's call would still
   * compile and silently bind the wrong view.
   */
  private CustomExoplayerControllerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton downButton, @NonNull ImageButton epgButton,
      @NonNull ImageView epgButtonInfo, @NonNull TextView epgButtonText,
      @NonNull LinearLayout exoController, @NonNull LinearLayout exoControllerInfo,
      @NonNull TextView exoDuration, @NonNull ImageButton exoFfwd, @NonNull ImageView exoFfwdInfo,
      @NonNull TextView exoFfwdText, @NonNull ImageButton exoNextShow,
      @NonNull ImageView exoNextShowInfo, @NonNull TextView exoNextShowText,
      @NonNull ImageButton exoPause, @NonNull ImageView exoPauseInfo,
      @NonNull TextView exoPauseText, @NonNull ImageButton exoPlay,
      @NonNull ImageView exoPlayInfo, @NonNull TextView exoPlayText, @NonNull TextView exoPosition,
      @NonNull ImageButton exoPrev, @NonNull ImageView exoPrevInfo, @NonNull TextView exoPrevText,
      @NonNull ImageButton exoRepeatShow, @NonNull ImageView exoRepeatShowInfo,
      @NonNull TextView exoRepeatShowText, @NonNull ImageButton exoRew,
      @NonNull ImageView exoRewInfo, @NonNull TextView exoRewText,
      @NonNull ImageButton speedButton, @NonNull ImageView speedButtonInfo,
      @NonNull TextView speedButtonText, @NonNull SeekBar timeBar, @NonNull ImageButton upButton) {
    this.rootView = rootView;
    this.downButton = downButton;
    this.epgButton = epgButton;
    this.epgButtonInfo = epgButtonInfo;
    this.epgButtonText = epgButtonText;
    this.exoController = exoController;
    this.exoControllerInfo = exoControllerInfo;
    this.exoDuration = exoDuration;
    this.exoFfwd = exoFfwd;
    this.exoFfwdInfo = exoFfwdInfo;
    this.exoFfwdText = exoFfwdText;
    this.exoNextShow = exoNextShow;
    this.exoNextShowInfo = exoNextShowInfo;
    this.exoNextShowText = exoNextShowText;
    this.exoPause = exoPause;
    this.exoPauseInfo = exoPauseInfo;
    this.exoPauseText = exoPauseText;
    this.exoPlay = exoPlay;
    this.exoPlayInfo = exoPlayInfo;
    this.exoPlayText = exoPlayText;
    this.exoPosition = exoPosition;
    this.exoPrev = exoPrev;
    this.exoPrevInfo = exoPrevInfo;
    this.exoPrevText = exoPrevText;
    this.exoRepeatShow = exoRepeatShow;
    this.exoRepeatShowInfo = exoRepeatShowInfo;
    this.exoRepeatShowText = exoRepeatShowText;
    this.exoRew = exoRew;
    this.exoRewInfo = exoRewInfo;
    this.exoRewText = exoRewText;
    this.speedButton = speedButton;
    this.speedButtonInfo = speedButtonInfo;
    this.speedButtonText = speedButtonText;
    this.timeBar = timeBar;
    this.upButton = upButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the exact view handed to bind. After inflate that is the freshly inflated layout,
    // and it is attached to parent only if attachToParent was true.
    return rootView;
  }

  @NonNull
  public static CustomExoplayerControllerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so LayoutInflater ignores the root's layout_* attributes and the
    // root is left unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomExoplayerControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent but always false for attachToRoot. LayoutInflater then uses parent only to
    // build LayoutParams from the root's layout_* attributes and returns the inflated root rather
    // than parent, which is what bind needs.
    View root = inflater.inflate(R.layout.custom_exoplayer_controller, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since it is dereferenced here.
      // addView keeps the LayoutParams built during inflation.
      parent.addView(root);
    }
    // bind runs after attaching, so a missing id throws while the root is already added to parent.
    return bind(root);
  }

  @NonNull
  public static CustomExoplayerControllerBinding bind(@NonNull View rootView) {
    // The first view that cannot be found leaves the block with its id still in "id".
    int id;
    // Labelled block: each lookup either falls through to the next or breaks out. Only a run where
    // all 34 lookups succeed reaches the return inside the block.
    missingId: {
      // Lookups run in alphabetical order of id. If both epg_button and time_bar are absent, the
      // error names epg_button, because it is checked first.
      id = R.id.down_button;
      // findChildViewById infers its return type from the variable. If the element with this id is
      // not an ImageButton, the cast at this call throws ClassCastException rather than yielding
      // null.
      ImageButton downButton = ViewBindings.findChildViewById(rootView, id);
      if (downButton == null) {
        break missingId;
      }

      id = R.id.epg_button;
      ImageButton epgButton = ViewBindings.findChildViewById(rootView, id);
      if (epgButton == null) {
        break missingId;
      }

      id = R.id.epg_button_info;
      ImageView epgButtonInfo = ViewBindings.findChildViewById(rootView, id);
      if (epgButtonInfo == null) {
        break missingId;
      }

      id = R.id.epg_button_text;
      TextView epgButtonText = ViewBindings.findChildViewById(rootView, id);
      if (epgButtonText == null) {
        break missingId;
      }

      id = R.id.exo_controller;
      LinearLayout exoController = ViewBindings.findChildViewById(rootView, id);
      if (exoController == null) {
        break missingId;
      }

      id = R.id.exo_controller_info;
      LinearLayout exoControllerInfo = ViewBindings.findChildViewById(rootView, id);
      if (exoControllerInfo == null) {
        break missingId;
      }

      id = R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = R.id.exo_ffwd;
      ImageButton exoFfwd = ViewBindings.findChildViewById(rootView, id);
      if (exoFfwd == null) {
        break missingId;
      }

      id = R.id.exo_ffwd_info;
      ImageView exoFfwdInfo = ViewBindings.findChildViewById(rootView, id);
      if (exoFfwdInfo == null) {
        break missingId;
      }

      id = R.id.exo_ffwd_text;
      TextView exoFfwdText = ViewBindings.findChildViewById(rootView, id);
      if (exoFfwdText == null) {
        break missingId;
      }

      id = R.id.exo_next_show;
      ImageButton exoNextShow = ViewBindings.findChildViewById(rootView, id);
      if (exoNextShow == null) {
        break missingId;
      }

      id = R.id.exo_next_show_info;
      ImageView exoNextShowInfo = ViewBindings.findChildViewById(rootView, id);
      if (exoNextShowInfo == null) {
        break missingId;
      }

      id = R.id.exo_next_show_text;
      TextView exoNextShowText = ViewBindings.findChildViewById(rootView, id);
      if (exoNextShowText == null) {
        break missingId;
      }

      id = R.id.exo_pause;
      ImageButton exoPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPause == null) {
        break missingId;
      }

      id = R.id.exo_pause_info;
      ImageView exoPauseInfo = ViewBindings.findChildViewById(rootView, id);
      if (exoPauseInfo == null) {
        break missingId;
      }

      id = R.id.exo_pause_text;
      TextView exoPauseText = ViewBindings.findChildViewById(rootView, id);
      if (exoPauseText == null) {
        break missingId;
      }

      id = R.id.exo_play;
      ImageButton exoPlay = ViewBindings.findChildViewById(rootView, id);
      if (exoPlay == null) {
        break missingId;
      }

      id = R.id.exo_play_info;
      ImageView exoPlayInfo = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayInfo == null) {
        break missingId;
      }

      id = R.id.exo_play_text;
      TextView exoPlayText = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayText == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_prev;
      ImageButton exoPrev = ViewBindings.findChildViewById(rootView, id);
      if (exoPrev == null) {
        break missingId;
      }

      id = R.id.exo_prev_info;
      ImageView exoPrevInfo = ViewBindings.findChildViewById(rootView, id);
      if (exoPrevInfo == null) {
        break missingId;
      }

      id = R.id.exo_prev_text;
      TextView exoPrevText = ViewBindings.findChildViewById(rootView, id);
      if (exoPrevText == null) {
        break missingId;
      }

      id = R.id.exo_repeat_show;
      ImageButton exoRepeatShow = ViewBindings.findChildViewById(rootView, id);
      if (exoRepeatShow == null) {
        break missingId;
      }

      id = R.id.exo_repeat_show_info;
      ImageView exoRepeatShowInfo = ViewBindings.findChildViewById(rootView, id);
      if (exoRepeatShowInfo == null) {
        break missingId;
      }

      id = R.id.exo_repeat_show_text;
      TextView exoRepeatShowText = ViewBindings.findChildViewById(rootView, id);
      if (exoRepeatShowText == null) {
        break missingId;
      }

      id = R.id.exo_rew;
      ImageButton exoRew = ViewBindings.findChildViewById(rootView, id);
      if (exoRew == null) {
        break missingId;
      }

      id = R.id.exo_rew_info;
      ImageView exoRewInfo = ViewBindings.findChildViewById(rootView, id);
      if (exoRewInfo == null) {
        break missingId;
      }

      id = R.id.exo_rew_text;
      TextView exoRewText = ViewBindings.findChildViewById(rootView, id);
      if (exoRewText == null) {
        break missingId;
      }

      id = R.id.speed_button;
      ImageButton speedButton = ViewBindings.findChildViewById(rootView, id);
      if (speedButton == null) {
        break missingId;
      }

      id = R.id.speed_button_info;
      ImageView speedButtonInfo = ViewBindings.findChildViewById(rootView, id);
      if (speedButtonInfo == null) {
        break missingId;
      }

      id = R.id.speed_button_text;
      TextView speedButtonText = ViewBindings.findChildViewById(rootView, id);
      if (speedButtonText == null) {
        break missingId;
      }

      id = R.id.time_bar;
      SeekBar timeBar = ViewBindings.findChildViewById(rootView, id);
      if (timeBar == null) {
        break missingId;
      }

      id = R.id.up_button;
      ImageButton upButton = ViewBindings.findChildViewById(rootView, id);
      if (upButton == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only here, after all lookups, so a root that is not a
      // LinearLayout but also lacks a child still reports the missing id first.
      return new CustomExoplayerControllerBinding((LinearLayout) rootView, downButton, epgButton,
          epgButtonInfo, epgButtonText, exoController, exoControllerInfo, exoDuration, exoFfwd,
          exoFfwdInfo, exoFfwdText, exoNextShow, exoNextShowInfo, exoNextShowText, exoPause,
          exoPauseInfo, exoPauseText, exoPlay, exoPlayInfo, exoPlayText, exoPosition, exoPrev,
          exoPrevInfo, exoPrevText, exoRepeatShow, exoRepeatShowInfo, exoRepeatShowText, exoRew,
          exoRewInfo, exoRewText, speedButton, speedButtonInfo, speedButtonText, timeBar, upButton);
    }
    // Reached only through a break. getResourceName turns the int id back into its full
    // package:id/entry name, so a missing up_button yields a message ending in :id/up_button.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as an unchecked NullPointerException whose message alone identifies the
    // absent view. bind never returns a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
