/*
 * Inflates the dialog_senha_admin layout, or wraps a view already inflated from it, and exposes
 * its LinearLayout root, two buttons, an EditText and a TextView as final fields. Both inflate
 * overloads end in bind, the only caller of the private constructor, so a binding exists only once
 * all four views are found.
 */
package com.draradex.mdm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draradex.mdm.R;

public final class DialogSenhaAdminBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancelarSenhaAdmin;

  @NonNull
  public final Button btnDesbloquearAdmin;

  @NonNull
  public final EditText etSenhaAdminDialog;

  @NonNull
  public final TextView tvErroSenhaAdmin;

  private DialogSenhaAdminBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCancelarSenhaAdmin, @NonNull Button btnDesbloquearAdmin,
      @NonNull EditText etSenhaAdminDialog, @NonNull TextView tvErroSenhaAdmin) {
    this.rootView = rootView;
    this.btnCancelarSenhaAdmin = btnCancelarSenhaAdmin;
    this.btnDesbloquearAdmin = btnDesbloquearAdmin;
    this.etSenhaAdminDialog = etSenhaAdminDialog;
    this.tvErroSenhaAdmin = tvErroSenhaAdmin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSenhaAdminBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSenhaAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here still lets parent supply layout params, while attaching separately keeps
    // the return value the layout root instead of parent.
    View root = inflater.inflate(R.layout.dialog_senha_admin, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSenhaAdminBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // id keeps the last ID tried; a null btnDesbloquearAdmin, for example, breaks with id still
    // R.id.btnDesbloquearAdmin, which the message below then names.
    missingId: {
      id = R.id.btnCancelarSenhaAdmin;
      Button btnCancelarSenhaAdmin = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelarSenhaAdmin == null) {
        break missingId;
      }

      id = R.id.btnDesbloquearAdmin;
      Button btnDesbloquearAdmin = ViewBindings.findChildViewById(rootView, id);
      if (btnDesbloquearAdmin == null) {
        break missingId;
      }

      id = R.id.etSenhaAdminDialog;
      EditText etSenhaAdminDialog = ViewBindings.findChildViewById(rootView, id);
      if (etSenhaAdminDialog == null) {
        break missingId;
      }

      id = R.id.tvErroSenhaAdmin;
      TextView tvErroSenhaAdmin = ViewBindings.findChildViewById(rootView, id);
      if (tvErroSenhaAdmin == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws ClassCastException.
      return new DialogSenhaAdminBinding((LinearLayout) rootView, btnCancelarSenhaAdmin,
          btnDesbloquearAdmin, etSenhaAdminDialog, tvErroSenhaAdmin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
