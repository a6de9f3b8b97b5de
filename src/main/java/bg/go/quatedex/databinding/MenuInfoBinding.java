/*
 * Binds the three text views of the menu_info layout under a RelativeLayout root. The inflate
 * overloads create the tree and defer to bind. bind looks up each id and throws, naming the first
 * one not found, so any holder it returns has all three references set.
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

public final class MenuInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView textViewHelp;

  @NonNull
  public final TextView textViewVersion;

  @NonNull
  public final TextView textViewVideoHelp;

  /**
   * Reached only from bind, once all three lookups have succeeded.
   */
  private MenuInfoBinding(@NonNull RelativeLayout rootView, @NonNull TextView textViewHelp,
      @NonNull TextView textViewVersion, @NonNull TextView textViewVideoHelp) {
    this.rootView = rootView;
    this.textViewHelp = textViewHelp;
    this.textViewVersion = textViewVersion;
    this.textViewVideoHelp = textViewVideoHelp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attachToRoot false even when a parent is given, so the return value is the
    // layout's own root.
    View root = inflater.inflate(R.layout.menu_info, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException here if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuInfoBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    // The three lookups run in declaration order: help, version, then video help.
    missingId: {
      id = R.id.textViewHelp;
      TextView textViewHelp = ViewBindings.findChildViewById(rootView, id);
      if (textViewHelp == null) {
        break missingId;
      }

      id = R.id.textViewVersion;
      TextView textViewVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewVersion == null) {
        break missingId;
      }

      id = R.id.textViewVideoHelp;
      TextView textViewVideoHelp = ViewBindings.findChildViewById(rootView, id);
      if (textViewVideoHelp == null) {
        break missingId;
      }

      return new MenuInfoBinding((RelativeLayout) rootView, textViewHelp, textViewVersion,
          textViewVideoHelp);
    }
    // id is the last value assigned before the break, which is the absent view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
