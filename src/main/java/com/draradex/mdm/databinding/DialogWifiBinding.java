/*
 * Inflates the dialog_wifi layout, or wraps a view already inflated from it, and exposes its
 * LinearLayout root, two buttons, a LinearLayout container and a status TextView as final fields.
 * inflate always delegates to bind, which checks each view before calling the private constructor,
 * so callers get either a complete binding or an exception.
 */
package com.draradex.mdm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draradex.mdm.R;

public final class DialogWifiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnEscanearWifi;

  @NonNull
  public final Button btnFecharWifi;

  @NonNull
  public final LinearLayout containerListaWifi;

  @NonNull
  public final TextView tvStatusWifiDialog;

  /**
   * Reached only from bind after all four lookups returned non-null views.
   */
  private DialogWifiBinding(@NonNull LinearLayout rootView, @NonNull Button btnEscanearWifi,
      @NonNull Button btnFecharWifi, @NonNull LinearLayout containerListaWifi,
      @NonNull TextView tvStatusWifiDialog) {
    this.rootView = rootView;
    this.btnEscanearWifi = btnEscanearWifi;
    this.btnFecharWifi = btnFecharWifi;
    this.containerListaWifi = containerListaWifi;
    this.tvStatusWifiDialog = tvStatusWifiDialog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWifiBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root carries no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; addView below attaches it, so bind receives
    // the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_wifi, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWifiBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // Each failed lookup breaks out with id still set to that view's ID, e.g.
    // R.id.containerListaWifi when the container is absent.
    missingId: {
      id = R.id.btnEscanearWifi;
      Button btnEscanearWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnEscanearWifi == null) {
        break missingId;
      }

      id = R.id.btnFecharWifi;
      Button btnFecharWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnFecharWifi == null) {
        break missingId;
      }

      id = R.id.containerListaWifi;
      LinearLayout containerListaWifi = ViewBindings.findChildViewById(rootView, id);
      if (containerListaWifi == null) {
        break missingId;
      }

      id = R.id.tvStatusWifiDialog;
      TextView tvStatusWifiDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusWifiDialog == null) {
        break missingId;
      }

      // Assumes the layout's root is a LinearLayout; another root type fails this cast.
      return new DialogWifiBinding((LinearLayout) rootView, btnEscanearWifi, btnFecharWifi,
          containerListaWifi, tvStatusWifiDialog);
    }
    // The resource name gives a readable ID in the message instead of the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
