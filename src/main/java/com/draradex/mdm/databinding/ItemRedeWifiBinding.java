/*
 * Inflates the item_rede_wifi layout, or wraps a view already inflated from it, and exposes an
 * ImageView and three TextViews plus the LinearLayout root as final fields. Both inflate overloads
 * funnel into bind, which finds each view by ID and builds the binding only if none is missing.
 */
package com.draradex.mdm.databinding;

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

import com.draradex.mdm.R;

public final class ItemRedeWifiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgIconeWifi;

  @NonNull
  public final TextView tvBadgeConectado;

  @NonNull
  public final TextView tvSsidWifi;

  @NonNull
  public final TextView tvStatusWifiItem;

  /**
   * Only bind constructs instances, after confirming every view exists.
   */
  private ItemRedeWifiBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgIconeWifi,
      @NonNull TextView tvBadgeConectado, @NonNull TextView tvSsidWifi,
      @NonNull TextView tvStatusWifiItem) {
    this.rootView = rootView;
    this.imgIconeWifi = imgIconeWifi;
    this.tvBadgeConectado = tvBadgeConectado;
    this.tvSsidWifi = tvSsidWifi;
    this.tvStatusWifiItem = tvStatusWifiItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRedeWifiBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRedeWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false so the returned view is the item root; attaching, if requested,
    // happens in the next step.
    View root = inflater.inflate(R.layout.item_rede_wifi, parent, false);
    if (attachToParent) {
      // parent must be non-null here, as addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRedeWifiBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // id is updated before each lookup, so a break leaves it on the missing view, e.g.
    // R.id.tvSsidWifi.
    missingId: {
      id = R.id.imgIconeWifi;
      ImageView imgIconeWifi = ViewBindings.findChildViewById(rootView, id);
      if (imgIconeWifi == null) {
        break missingId;
      }

      id = R.id.tvBadgeConectado;
      TextView tvBadgeConectado = ViewBindings.findChildViewById(rootView, id);
      if (tvBadgeConectado == null) {
        break missingId;
      }

      id = R.id.tvSsidWifi;
      TextView tvSsidWifi = ViewBindings.findChildViewById(rootView, id);
      if (tvSsidWifi == null) {
        break missingId;
      }

      id = R.id.tvStatusWifiItem;
      TextView tvStatusWifiItem = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusWifiItem == null) {
        break missingId;
      }

      // The item root must be a LinearLayout for this cast to succeed.
      return new ItemRedeWifiBinding((LinearLayout) rootView, imgIconeWifi, tvBadgeConectado,
          tvSsidWifi, tvStatusWifiItem);
    }
    // Runs only after a break, turning the failing ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
