/*
 * Binds the view tree of the activity_login layout to an object whose public fields hold its
 * twelve children: six buttons, two LinearLayout containers, three EditTexts and one TextView.
 * Either inflate call inflates the layout and passes the root to bind. bind looks up each required
 * child by its R.id constant, throws at the first one that is missing, and otherwise passes all of
 * them to the private constructor. getRoot returns the root so the caller can set it as content or
 * add it to a container.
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

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Root of the bound tree. bind casts it to LinearLayout, so a root of any other type fails with
   * ClassCastException, but only after every child lookup has passed.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public view field is final and non-null, because only bind calls the constructor, and it
   * does so only after each lookup has returned a view.
   */
  @NonNull
  public final Button btnAtivarPorChave;

  @NonNull
  public final Button btnEntrarPorUsuario;

  @NonNull
  public final Button btnLoginConfigServidor;

  @NonNull
  public final Button btnLoginWifi;

  @NonNull
  public final Button btnTabChave;

  @NonNull
  public final Button btnTabUsuario;

  @NonNull
  public final LinearLayout containerModoChave;

  @NonNull
  public final LinearLayout containerModoUsuario;

  @NonNull
  public final EditText etCodigoChave;

  @NonNull
  public final EditText etSenhaLogin;

  @NonNull
  public final EditText etUsuarioLogin;

  @NonNull
  public final TextView tvSerialLogin;

  /**
   * Private, so an instance can only come from bind or from the inflate methods that call it. It
   * stores the views exactly as given.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull Button btnAtivarPorChave,
      @NonNull Button btnEntrarPorUsuario, @NonNull Button btnLoginConfigServidor,
      @NonNull Button btnLoginWifi, @NonNull Button btnTabChave, @NonNull Button btnTabUsuario,
      @NonNull LinearLayout containerModoChave, @NonNull LinearLayout containerModoUsuario,
      @NonNull EditText etCodigoChave, @NonNull EditText etSenhaLogin,
      @NonNull EditText etUsuarioLogin, @NonNull TextView tvSerialLogin) {
    this.rootView = rootView;
    this.btnAtivarPorChave = btnAtivarPorChave;
    this.btnEntrarPorUsuario = btnEntrarPorUsuario;
    this.btnLoginConfigServidor = btnLoginConfigServidor;
    this.btnLoginWifi = btnLoginWifi;
    this.btnTabChave = btnTabChave;
    this.btnTabUsuario = btnTabUsuario;
    this.containerModoChave = containerModoChave;
    this.containerModoUsuario = containerModoUsuario;
    this.etCodigoChave = etCodigoChave;
    this.etSenhaLogin = etSenhaLogin;
    this.etUsuarioLogin = etUsuarioLogin;
    this.tvSerialLogin = tvSerialLogin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the inflater builds no container layout
   * parameters for the root.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout parameters from
    // parent without adding the view. Attaching is done separately below, and a null parent is
    // accepted here.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a tree from any source, as long as every required id can be found below rootView.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is then reported.
    int id;
    // Lookups run in field order, so the reported id is the first missing one in that order even
    // if later ones are also missing. For example, if btnAtivarPorChave is found but
    // btnEntrarPorUsuario is not, id still holds R.id.btnEntrarPorUsuario when the block is left.
    missingId: {
      id = R.id.btnAtivarPorChave;
      Button btnAtivarPorChave = ViewBindings.findChildViewById(rootView, id);
      if (btnAtivarPorChave == null) {
        break missingId;
      }

      id = R.id.btnEntrarPorUsuario;
      Button btnEntrarPorUsuario = ViewBindings.findChildViewById(rootView, id);
      if (btnEntrarPorUsuario == null) {
        break missingId;
      }

      id = R.id.btnLoginConfigServidor;
      Button btnLoginConfigServidor = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginConfigServidor == null) {
        break missingId;
      }

      id = R.id.btnLoginWifi;
      Button btnLoginWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginWifi == null) {
        break missingId;
      }

      id = R.id.btnTabChave;
      Button btnTabChave = ViewBindings.findChildViewById(rootView, id);
      if (btnTabChave == null) {
        break missingId;
      }

      id = R.id.btnTabUsuario;
      Button btnTabUsuario = ViewBindings.findChildViewById(rootView, id);
      if (btnTabUsuario == null) {
        break missingId;
      }

      id = R.id.containerModoChave;
      LinearLayout containerModoChave = ViewBindings.findChildViewById(rootView, id);
      if (containerModoChave == null) {
        break missingId;
      }

      id = R.id.containerModoUsuario;
      LinearLayout containerModoUsuario = ViewBindings.findChildViewById(rootView, id);
      if (containerModoUsuario == null) {
        break missingId;
      }

      id = R.id.etCodigoChave;
      EditText etCodigoChave = ViewBindings.findChildViewById(rootView, id);
      if (etCodigoChave == null) {
        break missingId;
      }

      id = R.id.etSenhaLogin;
      EditText etSenhaLogin = ViewBindings.findChildViewById(rootView, id);
      if (etSenhaLogin == null) {
        break missingId;
      }

      id = R.id.etUsuarioLogin;
      EditText etUsuarioLogin = ViewBindings.findChildViewById(rootView, id);
      if (etUsuarioLogin == null) {
        break missingId;
      }

      id = R.id.tvSerialLogin;
      TextView tvSerialLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvSerialLogin == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded, so the cast is the last step that can
      // fail.
      return new ActivityLoginBinding((LinearLayout) rootView, btnAtivarPorChave,
          btnEntrarPorUsuario, btnLoginConfigServidor, btnLoginWifi, btnTabChave, btnTabUsuario,
          containerModoChave, containerModoUsuario, etCodigoChave, etSenhaLogin, etUsuarioLogin,
          tvSerialLogin);
    }
    // getResourceName turns the integer id into its package:type/entry name, so the message names
    // the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
