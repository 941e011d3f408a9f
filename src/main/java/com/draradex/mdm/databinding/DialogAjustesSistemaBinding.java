/*
 * Binds the dialog_ajustes_sistema layout. Its LinearLayout root holds five buttons, one EditText
 * and one TextView, each kept in a public final field. A caller creates the binding either by
 * inflating, where inflate produces the tree and then calls bind, or by calling bind on a tree it
 * already has. bind checks the seven children in a fixed order, and a binding exists only when all
 * of them are present. getRoot returns the root for use as dialog content or as a child view.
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

public final class DialogAjustesSistemaBinding implements ViewBinding {
  /**
   * Root returned by getRoot. The constructor receives it already cast to LinearLayout, so the
   * layout's top-level element has to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like the other public fields, this cannot be null once the object exists, because bind throws
   * before construction if any child is missing.
   */
  @NonNull
  public final Button btnAbrirConfigAndroid;

  @NonNull
  public final Button btnFecharAjustesModal;

  @NonNull
  public final Button btnProvisionarAppsAjustes;

  @NonNull
  public final Button btnSalvarUrlServidor;

  @NonNull
  public final Button btnTrocarUsuarioAjustes;

  @NonNull
  public final EditText etUrlServidorAjustes;

  @NonNull
  public final TextView tvInfoDispositivoAjustes;

  /**
   * Private constructor that only assigns fields. All validation happens in bind before it is
   * called.
   */
  private DialogAjustesSistemaBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAbrirConfigAndroid, @NonNull Button btnFecharAjustesModal,
      @NonNull Button btnProvisionarAppsAjustes, @NonNull Button btnSalvarUrlServidor,
      @NonNull Button btnTrocarUsuarioAjustes, @NonNull EditText etUrlServidorAjustes,
      @NonNull TextView tvInfoDispositivoAjustes) {
    this.rootView = rootView;
    this.btnAbrirConfigAndroid = btnAbrirConfigAndroid;
    this.btnFecharAjustesModal = btnFecharAjustesModal;
    this.btnProvisionarAppsAjustes = btnProvisionarAppsAjustes;
    this.btnSalvarUrlServidor = btnSalvarUrlServidor;
    this.btnTrocarUsuarioAjustes = btnTrocarUsuarioAjustes;
    this.etUrlServidorAjustes = etUrlServidorAjustes;
    this.tvInfoDispositivoAjustes = tvInfoDispositivoAjustes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAjustesSistemaBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload for use without a container: parent is null and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAjustesSistemaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout parameters suited to
    // parent. The attach flag is honoured separately through addView.
    View root = inflater.inflate(R.layout.dialog_ajustes_sistema, parent, false);
    // Attaching needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAjustesSistemaBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is then reported.
    int id;
    // The seven lookups run top to bottom. If, for example, btnSalvarUrlServidor is missing, the
    // first three succeed, id is left as R.id.btnSalvarUrlServidor, and btnTrocarUsuarioAjustes,
    // etUrlServidorAjustes and tvInfoDispositivoAjustes are not searched.
    missingId: {
      id = R.id.btnAbrirConfigAndroid;
      Button btnAbrirConfigAndroid = ViewBindings.findChildViewById(rootView, id);
      if (btnAbrirConfigAndroid == null) {
        break missingId;
      }

      id = R.id.btnFecharAjustesModal;
      Button btnFecharAjustesModal = ViewBindings.findChildViewById(rootView, id);
      if (btnFecharAjustesModal == null) {
        break missingId;
      }

      id = R.id.btnProvisionarAppsAjustes;
      Button btnProvisionarAppsAjustes = ViewBindings.findChildViewById(rootView, id);
      if (btnProvisionarAppsAjustes == null) {
        break missingId;
      }

      id = R.id.btnSalvarUrlServidor;
      Button btnSalvarUrlServidor = ViewBindings.findChildViewById(rootView, id);
      if (btnSalvarUrlServidor == null) {
        break missingId;
      }

      id = R.id.btnTrocarUsuarioAjustes;
      Button btnTrocarUsuarioAjustes = ViewBindings.findChildViewById(rootView, id);
      if (btnTrocarUsuarioAjustes == null) {
        break missingId;
      }

      id = R.id.etUrlServidorAjustes;
      EditText etUrlServidorAjustes = ViewBindings.findChildViewById(rootView, id);
      if (etUrlServidorAjustes == null) {
        break missingId;
      }

      id = R.id.tvInfoDispositivoAjustes;
      TextView tvInfoDispositivoAjustes = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoDispositivoAjustes == null) {
        break missingId;
      }

      // Reached only after all seven views were found. A root that is not a LinearLayout would
      // still fail at this cast.
      return new DialogAjustesSistemaBinding((LinearLayout) rootView, btnAbrirConfigAndroid,
          btnFecharAjustesModal, btnProvisionarAppsAjustes, btnSalvarUrlServidor,
          btnTrocarUsuarioAjustes, etUrlServidorAjustes, tvInfoDispositivoAjustes);
    }
    // The name is looked up through the root's Resources, so the message shows the id's
    // package:type/entry name instead of its integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
