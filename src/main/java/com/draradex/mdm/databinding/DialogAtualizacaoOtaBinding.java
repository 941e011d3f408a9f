/*
 * Binds the dialog_atualizacao_ota layout, a LinearLayout root with one button, one ProgressBar
 * and three TextViews exposed as public final fields. inflate turns the layout into views and
 * hands the root to bind. bind looks up the five children in order and builds the binding only if
 * all are present. Otherwise it throws with the resource name of the first child it could not
 * find.
 */
package com.draradex.mdm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draradex.mdm.R;

public final class DialogAtualizacaoOtaBinding implements ViewBinding {
  /**
   * Holds the root as LinearLayout because bind casts to that type before constructing.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Guaranteed non-null: bind never reaches the constructor while any of the five lookups has
   * returned null.
   */
  @NonNull
  public final Button btnInstalarOta;

  @NonNull
  public final ProgressBar progressoDownloadOta;

  @NonNull
  public final TextView tvStatusDownloadOta;

  @NonNull
  public final TextView tvSubtituloOta;

  @NonNull
  public final TextView tvTituloOta;

  /**
   * Only bind calls this, after every child has been found, so nothing here checks for null.
   */
  private DialogAtualizacaoOtaBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnInstalarOta, @NonNull ProgressBar progressoDownloadOta,
      @NonNull TextView tvStatusDownloadOta, @NonNull TextView tvSubtituloOta,
      @NonNull TextView tvTituloOta) {
    this.rootView = rootView;
    this.btnInstalarOta = btnInstalarOta;
    this.progressoDownloadOta = progressoDownloadOta;
    this.tvStatusDownloadOta = tvStatusDownloadOta;
    this.tvSubtituloOta = tvSubtituloOta;
    this.tvTituloOta = tvTituloOta;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAtualizacaoOtaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAtualizacaoOtaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached, with parent used only for layout parameters, and is added
    // to parent below only when asked.
    View root = inflater.inflate(R.layout.dialog_atualizacao_ota, parent, false);
    // A true attachToParent with a null parent makes the following addView call throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAtualizacaoOtaBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is then reported.
    int id;
    // The order of checks decides which id is reported. With progressoDownloadOta missing, the
    // block exits after btnInstalarOta succeeds, and id holds R.id.progressoDownloadOta.
    missingId: {
      id = R.id.btnInstalarOta;
      Button btnInstalarOta = ViewBindings.findChildViewById(rootView, id);
      if (btnInstalarOta == null) {
        break missingId;
      }

      id = R.id.progressoDownloadOta;
      ProgressBar progressoDownloadOta = ViewBindings.findChildViewById(rootView, id);
      if (progressoDownloadOta == null) {
        break missingId;
      }

      id = R.id.tvStatusDownloadOta;
      TextView tvStatusDownloadOta = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusDownloadOta == null) {
        break missingId;
      }

      id = R.id.tvSubtituloOta;
      TextView tvSubtituloOta = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtituloOta == null) {
        break missingId;
      }

      id = R.id.tvTituloOta;
      TextView tvTituloOta = ViewBindings.findChildViewById(rootView, id);
      if (tvTituloOta == null) {
        break missingId;
      }

      // All five children are non-null at this point, and the root cast is the only step left that
      // can fail.
      return new DialogAtualizacaoOtaBinding((LinearLayout) rootView, btnInstalarOta,
          progressoDownloadOta, tvStatusDownloadOta, tvSubtituloOta, tvTituloOta);
    }
    // Converts the int id held at the break into a readable resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
