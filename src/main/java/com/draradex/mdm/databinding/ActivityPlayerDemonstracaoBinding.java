/*
 * Binds the activity_player_demonstracao layout, whose root is a FrameLayout. Its five children
 * are a LinearLayout, three TextViews and a VideoView, all exposed as public final fields. inflate
 * builds the tree and delegates to bind. bind either returns a binding with every child present or
 * throws a NullPointerException naming the first missing id.
 */
package com.draradex.mdm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draradex.mdm.R;

public final class ActivityPlayerDemonstracaoBinding implements ViewBinding {
  /**
   * Held as FrameLayout because bind casts the root it receives. A root inflated from a layout
   * with another top-level type would fail that cast.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Set once in the constructor and never null, since bind returns only after all five lookups
   * have found a view.
   */
  @NonNull
  public final LinearLayout overlayInfoCanal;

  @NonNull
  public final TextView tvNomeAppPlayer;

  @NonNull
  public final TextView tvNumeroCanal;

  @NonNull
  public final TextView tvProgramaAtual;

  @NonNull
  public final VideoView videoViewDemonstracao;

  private ActivityPlayerDemonstracaoBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout overlayInfoCanal, @NonNull TextView tvNomeAppPlayer,
      @NonNull TextView tvNumeroCanal, @NonNull TextView tvProgramaAtual,
      @NonNull VideoView videoViewDemonstracao) {
    this.rootView = rootView;
    this.overlayInfoCanal = overlayInfoCanal;
    this.tvNomeAppPlayer = tvNomeAppPlayer;
    this.tvNumeroCanal = tvNumeroCanal;
    this.tvProgramaAtual = tvProgramaAtual;
    this.videoViewDemonstracao = videoViewDemonstracao;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerDemonstracaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerDemonstracaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached even when a parent is given. This keeps the parent's layout
    // parameters without adding the view twice once addView runs below.
    View root = inflater.inflate(R.layout.activity_player_demonstracao, parent, false);
    // With attachToParent true and a null parent, the addView call throws, so callers that attach
    // must supply a container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerDemonstracaoBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is then reported.
    int id;
    // Each failed lookup leaves the current view's id in id. For example, if tvNomeAppPlayer is
    // absent, the block is left with id set to R.id.tvNomeAppPlayer, and the three later lookups
    // never run.
    missingId: {
      id = R.id.overlayInfoCanal;
      LinearLayout overlayInfoCanal = ViewBindings.findChildViewById(rootView, id);
      if (overlayInfoCanal == null) {
        break missingId;
      }

      id = R.id.tvNomeAppPlayer;
      TextView tvNomeAppPlayer = ViewBindings.findChildViewById(rootView, id);
      if (tvNomeAppPlayer == null) {
        break missingId;
      }

      id = R.id.tvNumeroCanal;
      TextView tvNumeroCanal = ViewBindings.findChildViewById(rootView, id);
      if (tvNumeroCanal == null) {
        break missingId;
      }

      id = R.id.tvProgramaAtual;
      TextView tvProgramaAtual = ViewBindings.findChildViewById(rootView, id);
      if (tvProgramaAtual == null) {
        break missingId;
      }

      id = R.id.videoViewDemonstracao;
      VideoView videoViewDemonstracao = ViewBindings.findChildViewById(rootView, id);
      if (videoViewDemonstracao == null) {
        break missingId;
      }

      // Every local here is non-null, so the constructor's NonNull contract holds.
      return new ActivityPlayerDemonstracaoBinding((FrameLayout) rootView, overlayInfoCanal,
          tvNomeAppPlayer, tvNumeroCanal, tvProgramaAtual, videoViewDemonstracao);
    }
    // The integer id is turned into its resource name so the exception message identifies the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
