/*
 * Holds typed references to the views of the activity_bloqueio_overlay layout: a LinearLayout root
 * with three buttons, one image and six text views. Both inflate methods end in bind, and a caller
 * can also pass an already inflated root straight to bind. bind looks up every child by resource
 * ID and builds the object only when all ten are found, so every public field is non-null for its
 * lifetime; otherwise it throws, naming the first ID it could not find.
 */
package com.draradex.mdm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draradex.mdm.R;

public final class ActivityBloqueioOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnGerarPix;

  @NonNull
  public final Button btnTrocarContaBloqueio;

  @NonNull
  public final Button btnVerificarPagamentoPix;

  @NonNull
  public final ImageView imgQrCodePix;

  @NonNull
  public final TextView tvChaveCopiaCola;

  @NonNull
  public final TextView tvDataVencimento;

  @NonNull
  public final TextView tvMotivoBloqueio;

  @NonNull
  public final TextView tvSituacaoPix;

  @NonNull
  public final TextView tvTituloBloqueio;

  @NonNull
  public final TextView tvValorFatura;

  private ActivityBloqueioOverlayBinding(@NonNull LinearLayout rootView, @NonNull Button btnGerarPix,
      @NonNull Button btnTrocarContaBloqueio, @NonNull Button btnVerificarPagamentoPix,
      @NonNull ImageView imgQrCodePix, @NonNull TextView tvChaveCopiaCola,
      @NonNull TextView tvDataVencimento, @NonNull TextView tvMotivoBloqueio,
      @NonNull TextView tvSituacaoPix, @NonNull TextView tvTituloBloqueio,
      @NonNull TextView tvValorFatura) {
    this.rootView = rootView;
    this.btnGerarPix = btnGerarPix;
    this.btnTrocarContaBloqueio = btnTrocarContaBloqueio;
    this.btnVerificarPagamentoPix = btnVerificarPagamentoPix;
    this.imgQrCodePix = imgQrCodePix;
    this.tvChaveCopiaCola = tvChaveCopiaCola;
    this.tvDataVencimento = tvDataVencimento;
    this.tvMotivoBloqueio = tvMotivoBloqueio;
    this.tvSituacaoPix = tvSituacaoPix;
    this.tvTituloBloqueio = tvTituloBloqueio;
    this.tvValorFatura = tvValorFatura;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout attributes have nothing to build LayoutParams from, so
   * whoever later adds the root must supply them.
   */
  @NonNull
  public static ActivityBloqueioOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBloqueioOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the inflated root rather than
    // parent; parent is still passed so it can build the root's LayoutParams, and attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.activity_bloqueio_overlay, parent, false);
    // A true flag with a null parent fails on the next line with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBloqueioOverlayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching, so a break leaves id holding the first
    // missing view; the lookup order therefore decides which ID is reported when several are
    // absent.
    missingId: {
      id = R.id.btnGerarPix;
      // The search covers views below rootView, not rootView itself. The inferred type means a
      // view of another class under this ID throws ClassCastException here instead of taking the
      // missing-ID path.
      Button btnGerarPix = ViewBindings.findChildViewById(rootView, id);
      if (btnGerarPix == null) {
        break missingId;
      }

      id = R.id.btnTrocarContaBloqueio;
      Button btnTrocarContaBloqueio = ViewBindings.findChildViewById(rootView, id);
      if (btnTrocarContaBloqueio == null) {
        break missingId;
      }

      id = R.id.btnVerificarPagamentoPix;
      Button btnVerificarPagamentoPix = ViewBindings.findChildViewById(rootView, id);
      if (btnVerificarPagamentoPix == null) {
        break missingId;
      }

      id = R.id.imgQrCodePix;
      ImageView imgQrCodePix = ViewBindings.findChildViewById(rootView, id);
      if (imgQrCodePix == null) {
        break missingId;
      }

      id = R.id.tvChaveCopiaCola;
      TextView tvChaveCopiaCola = ViewBindings.findChildViewById(rootView, id);
      if (tvChaveCopiaCola == null) {
        break missingId;
      }

      id = R.id.tvDataVencimento;
      TextView tvDataVencimento = ViewBindings.findChildViewById(rootView, id);
      if (tvDataVencimento == null) {
        break missingId;
      }

      id = R.id.tvMotivoBloqueio;
      TextView tvMotivoBloqueio = ViewBindings.findChildViewById(rootView, id);
      if (tvMotivoBloqueio == null) {
        break missingId;
      }

      id = R.id.tvSituacaoPix;
      TextView tvSituacaoPix = ViewBindings.findChildViewById(rootView, id);
      if (tvSituacaoPix == null) {
        break missingId;
      }

      id = R.id.tvTituloBloqueio;
      TextView tvTituloBloqueio = ViewBindings.findChildViewById(rootView, id);
      if (tvTituloBloqueio == null) {
        break missingId;
      }

      id = R.id.tvValorFatura;
      TextView tvValorFatura = ViewBindings.findChildViewById(rootView, id);
      if (tvValorFatura == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; the cast throws ClassCastException if bind
      // was given a root that is not a LinearLayout.
      return new ActivityBloqueioOverlayBinding((LinearLayout) rootView, btnGerarPix,
          btnTrocarContaBloqueio, btnVerificarPagamentoPix, imgQrCodePix, tvChaveCopiaCola,
          tvDataVencimento, tvMotivoBloqueio, tvSituacaoPix, tvTituloBloqueio, tvValorFatura);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name, so a failed
    // tvValorFatura lookup yields a message ending in id/tvValorFatura.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
