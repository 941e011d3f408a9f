/*
 * Binds the dialog_minha_conta layout. It exposes a LinearLayout root and ten children: two
 * buttons, one ImageView and seven TextViews, each as a public final field. Both inflate overloads
 * end in bind. bind looks up each child by its R.id constant in the order the fields are declared.
 * It either constructs the binding with all ten views or throws a NullPointerException carrying
 * the resource name of the first absent one. Callers get the root from getRoot to show the dialog
 * content.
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

public final class DialogMinhaContaBinding implements ViewBinding {
  /**
   * Root view returned by getRoot. bind requires it to be a LinearLayout and casts it before
   * passing it here.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Non-null for the life of the object, since construction happens only after all ten lookups
   * have succeeded.
   */
  @NonNull
  public final Button btnFecharMinhaConta;

  @NonNull
  public final Button btnGerarPix;

  /**
   * The single ImageView in this binding. bind finds it with the same typed lookup as the text and
   * button views.
   */
  @NonNull
  public final ImageView imgQrCodeMinhaConta;

  @NonNull
  public final TextView tvNomeClienteDialog;

  @NonNull
  public final TextView tvPixCopiaColaDialog;

  @NonNull
  public final TextView tvPlanoDialog;

  @NonNull
  public final TextView tvSituacaoPix;

  @NonNull
  public final TextView tvValorDialog;

  @NonNull
  public final TextView tvVencimentoDialog;

  @NonNull
  public final TextView tvVersaoAppDialog;

  /**
   * Private, so the only entry points are bind and the inflate overloads. The constructor performs
   * no checks and relies on bind.
   */
  private DialogMinhaContaBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnFecharMinhaConta, @NonNull Button btnGerarPix,
      @NonNull ImageView imgQrCodeMinhaConta, @NonNull TextView tvNomeClienteDialog,
      @NonNull TextView tvPixCopiaColaDialog, @NonNull TextView tvPlanoDialog,
      @NonNull TextView tvSituacaoPix, @NonNull TextView tvValorDialog,
      @NonNull TextView tvVencimentoDialog, @NonNull TextView tvVersaoAppDialog) {
    this.rootView = rootView;
    this.btnFecharMinhaConta = btnFecharMinhaConta;
    this.btnGerarPix = btnGerarPix;
    this.imgQrCodeMinhaConta = imgQrCodeMinhaConta;
    this.tvNomeClienteDialog = tvNomeClienteDialog;
    this.tvPixCopiaColaDialog = tvPixCopiaColaDialog;
    this.tvPlanoDialog = tvPlanoDialog;
    this.tvSituacaoPix = tvSituacaoPix;
    this.tvValorDialog = tvValorDialog;
    this.tvVencimentoDialog = tvVencimentoDialog;
    this.tvVersaoAppDialog = tvVersaoAppDialog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMinhaContaBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates standalone, with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMinhaContaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is never attached by the inflater itself. When a parent is given, it only supplies
    // layout parameters, and attaching happens through addView.
    View root = inflater.inflate(R.layout.dialog_minha_conta, parent, false);
    // Attaching with a null parent throws at addView, so parent must be non-null whenever
    // attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMinhaContaBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is then reported.
    int id;
    // The ten checks run in field order. For instance, if tvPlanoDialog is missing, the five
    // earlier lookups succeed, id ends as R.id.tvPlanoDialog, and the last four views are never
    // searched.
    missingId: {
      id = R.id.btnFecharMinhaConta;
      Button btnFecharMinhaConta = ViewBindings.findChildViewById(rootView, id);
      if (btnFecharMinhaConta == null) {
        break missingId;
      }

      id = R.id.btnGerarPix;
      Button btnGerarPix = ViewBindings.findChildViewById(rootView, id);
      if (btnGerarPix == null) {
        break missingId;
      }

      id = R.id.imgQrCodeMinhaConta;
      ImageView imgQrCodeMinhaConta = ViewBindings.findChildViewById(rootView, id);
      if (imgQrCodeMinhaConta == null) {
        break missingId;
      }

      id = R.id.tvNomeClienteDialog;
      TextView tvNomeClienteDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvNomeClienteDialog == null) {
        break missingId;
      }

      id = R.id.tvPixCopiaColaDialog;
      TextView tvPixCopiaColaDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvPixCopiaColaDialog == null) {
        break missingId;
      }

      id = R.id.tvPlanoDialog;
      TextView tvPlanoDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanoDialog == null) {
        break missingId;
      }

      id = R.id.tvSituacaoPix;
      TextView tvSituacaoPix = ViewBindings.findChildViewById(rootView, id);
      if (tvSituacaoPix == null) {
        break missingId;
      }

      id = R.id.tvValorDialog;
      TextView tvValorDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvValorDialog == null) {
        break missingId;
      }

      id = R.id.tvVencimentoDialog;
      TextView tvVencimentoDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvVencimentoDialog == null) {
        break missingId;
      }

      id = R.id.tvVersaoAppDialog;
      TextView tvVersaoAppDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvVersaoAppDialog == null) {
        break missingId;
      }

      // Only reached with all ten views found. The root cast to LinearLayout is the final step
      // that can still fail.
      return new DialogMinhaContaBinding((LinearLayout) rootView, btnFecharMinhaConta, btnGerarPix,
          imgQrCodeMinhaConta, tvNomeClienteDialog, tvPixCopiaColaDialog, tvPlanoDialog,
          tvSituacaoPix, tvValorDialog, tvVencimentoDialog, tvVersaoAppDialog);
    }
    // Resolves the id held at the break to its package:type/entry name, so the exception text
    // names the missing view rather than showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
