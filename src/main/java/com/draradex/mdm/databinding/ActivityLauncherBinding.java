/*
 * Holds typed references to the 35 views of the activity_launcher layout, whose root is a
 * ScrollView: fifteen LinearLayout containers (a banner and fourteen cards), ten ImageViews, nine
 * TextViews and one plain View. Both inflate methods funnel into bind, which resolves every ID in
 * field order and builds the object only if all are present, otherwise throwing with the first
 * missing ID's resource name. Because the constructor is private and every field is final and set
 * from a non-null lookup, code holding this binding can use any of these views without null
 * checks.
 */
package com.draradex.mdm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draradex.mdm.R;

public final class ActivityLauncherBinding implements ViewBinding {
  /**
   * Kept private and typed as ScrollView; the 35 views below are found beneath it, so none of them
   * can be the root itself.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Fields run in alphabetical order of their IDs, which groups them by prefix, and bind looks
   * them up in this same order, so when several views are absent the reported one is the
   * alphabetically first.
   */
  @NonNull
  public final LinearLayout bannerPeriodoTeste;

  /**
   * All fourteen card containers are typed LinearLayout, so each must be a LinearLayout in the
   * layout or bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout cardAppApk1;

  @NonNull
  public final LinearLayout cardAppApk2;

  @NonNull
  public final LinearLayout cardAppGloboplay;

  @NonNull
  public final LinearLayout cardAppIptv;

  @NonNull
  public final LinearLayout cardAppNetflix;

  @NonNull
  public final LinearLayout cardAppPlutoTv;

  @NonNull
  public final LinearLayout cardAppSlim;

  @NonNull
  public final LinearLayout cardAppSpotify;

  @NonNull
  public final LinearLayout cardAppUnitv;

  @NonNull
  public final LinearLayout cardAppYoutube;

  @NonNull
  public final LinearLayout cardConfigServidor;

  @NonNull
  public final LinearLayout cardConfigWifi;

  @NonNull
  public final LinearLayout cardMinhaContaPix;

  @NonNull
  public final LinearLayout cardSairApp;

  /**
   * Ten ImageViews whose names follow the ten cardApp containers; whether each image actually sits
   * inside its matching card is decided by the layout, not by this class.
   */
  @NonNull
  public final ImageView imgAppApk1;

  @NonNull
  public final ImageView imgAppApk2;

  @NonNull
  public final ImageView imgAppGloboplay;

  @NonNull
  public final ImageView imgAppIptv;

  @NonNull
  public final ImageView imgAppNetflix;

  @NonNull
  public final ImageView imgAppPlutoTv;

  @NonNull
  public final ImageView imgAppSlim;

  @NonNull
  public final ImageView imgAppSpotify;

  @NonNull
  public final ImageView imgAppUnitv;

  @NonNull
  public final ImageView imgAppYoutube;

  /**
   * Declared as plain View, so any view class under this ID is accepted, and callers get only View
   * methods unless they cast.
   */
  @NonNull
  public final View indicadorStatusOnline;

  /**
   * The binding neither reads nor sets text on these nine TextViews; it only stores the
   * references, so their contents are whatever the layout and callers put there.
   */
  @NonNull
  public final TextView tvDiasRestantesBadge;

  @NonNull
  public final TextView tvNomeClienteHeader;

  @NonNull
  public final TextView tvRedeWifiAtual;

  @NonNull
  public final TextView tvResumoContaCard;

  @NonNull
  public final TextView tvSerialLauncher;

  @NonNull
  public final TextView tvStatusAssinaturaHeader;

  @NonNull
  public final TextView tvStatusConexao;

  @NonNull
  public final TextView tvSubtituloBannerTeste;

  @NonNull
  public final TextView tvTituloBannerTeste;

  /**
   * The parameters are positional and share a few types, so swapping two views of the same class
   * would still compile; the order here must match the call at the end of bind.
   */
  private ActivityLauncherBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout bannerPeriodoTeste, @NonNull LinearLayout cardAppApk1,
      @NonNull LinearLayout cardAppApk2, @NonNull LinearLayout cardAppGloboplay,
      @NonNull LinearLayout cardAppIptv, @NonNull LinearLayout cardAppNetflix,
      @NonNull LinearLayout cardAppPlutoTv, @NonNull LinearLayout cardAppSlim,
      @NonNull LinearLayout cardAppSpotify, @NonNull LinearLayout cardAppUnitv,
      @NonNull LinearLayout cardAppYoutube, @NonNull LinearLayout cardConfigServidor,
      @NonNull LinearLayout cardConfigWifi, @NonNull LinearLayout cardMinhaContaPix,
      @NonNull LinearLayout cardSairApp, @NonNull ImageView imgAppApk1,
      @NonNull ImageView imgAppApk2, @NonNull ImageView imgAppGloboplay,
      @NonNull ImageView imgAppIptv, @NonNull ImageView imgAppNetflix,
      @NonNull ImageView imgAppPlutoTv, @NonNull ImageView imgAppSlim,
      @NonNull ImageView imgAppSpotify, @NonNull ImageView imgAppUnitv,
      @NonNull ImageView imgAppYoutube, @NonNull View indicadorStatusOnline,
      @NonNull TextView tvDiasRestantesBadge, @NonNull TextView tvNomeClienteHeader,
      @NonNull TextView tvRedeWifiAtual, @NonNull TextView tvResumoContaCard,
      @NonNull TextView tvSerialLauncher, @NonNull TextView tvStatusAssinaturaHeader,
      @NonNull TextView tvStatusConexao, @NonNull TextView tvSubtituloBannerTeste,
      @NonNull TextView tvTituloBannerTeste) {
    this.rootView = rootView;
    this.bannerPeriodoTeste = bannerPeriodoTeste;
    this.cardAppApk1 = cardAppApk1;
    this.cardAppApk2 = cardAppApk2;
    this.cardAppGloboplay = cardAppGloboplay;
    this.cardAppIptv = cardAppIptv;
    this.cardAppNetflix = cardAppNetflix;
    this.cardAppPlutoTv = cardAppPlutoTv;
    this.cardAppSlim = cardAppSlim;
    this.cardAppSpotify = cardAppSpotify;
    this.cardAppUnitv = cardAppUnitv;
    this.cardAppYoutube = cardAppYoutube;
    this.cardConfigServidor = cardConfigServidor;
    this.cardConfigWifi = cardConfigWifi;
    this.cardMinhaContaPix = cardMinhaContaPix;
    this.cardSairApp = cardSairApp;
    this.imgAppApk1 = imgAppApk1;
    this.imgAppApk2 = imgAppApk2;
    this.imgAppGloboplay = imgAppGloboplay;
    this.imgAppIptv = imgAppIptv;
    this.imgAppNetflix = imgAppNetflix;
    this.imgAppPlutoTv = imgAppPlutoTv;
    this.imgAppSlim = imgAppSlim;
    this.imgAppSpotify = imgAppSpotify;
    this.imgAppUnitv = imgAppUnitv;
    this.imgAppYoutube = imgAppYoutube;
    this.indicadorStatusOnline = indicadorStatusOnline;
    this.tvDiasRestantesBadge = tvDiasRestantesBadge;
    this.tvNomeClienteHeader = tvNomeClienteHeader;
    this.tvRedeWifiAtual = tvRedeWifiAtual;
    this.tvResumoContaCard = tvResumoContaCard;
    this.tvSerialLauncher = tvSerialLauncher;
    this.tvStatusAssinaturaHeader = tvStatusAssinaturaHeader;
    this.tvStatusConexao = tvStatusConexao;
    this.tvSubtituloBannerTeste = tvSubtituloBannerTeste;
    this.tvTituloBannerTeste = tvTituloBannerTeste;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the ScrollView gets no LayoutParams from its layout attributes until it is
   * added somewhere with explicit ones.
   */
  @NonNull
  public static ActivityLauncherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLauncherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the inflater returns the ScrollView itself; any attaching
    // happens in the addView below, while parent still supplies LayoutParams.
    View root = inflater.inflate(R.layout.activity_launcher, parent, false);
    // A true flag with a null parent throws NullPointerException on the next line.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLauncherBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With 35 lookups, the labeled block routes every failure to the single throw after it,
    // carrying the ID assigned just before the failing search.
    missingId: {
      id = R.id.bannerPeriodoTeste;
      // The inferred type parameter means a view of another class under this ID raises
      // ClassCastException here rather than taking the missing-ID path.
      LinearLayout bannerPeriodoTeste = ViewBindings.findChildViewById(rootView, id);
      if (bannerPeriodoTeste == null) {
        break missingId;
      }

      id = R.id.cardAppApk1;
      LinearLayout cardAppApk1 = ViewBindings.findChildViewById(rootView, id);
      if (cardAppApk1 == null) {
        break missingId;
      }

      id = R.id.cardAppApk2;
      LinearLayout cardAppApk2 = ViewBindings.findChildViewById(rootView, id);
      if (cardAppApk2 == null) {
        break missingId;
      }

      id = R.id.cardAppGloboplay;
      LinearLayout cardAppGloboplay = ViewBindings.findChildViewById(rootView, id);
      if (cardAppGloboplay == null) {
        break missingId;
      }

      id = R.id.cardAppIptv;
      LinearLayout cardAppIptv = ViewBindings.findChildViewById(rootView, id);
      if (cardAppIptv == null) {
        break missingId;
      }

      id = R.id.cardAppNetflix;
      LinearLayout cardAppNetflix = ViewBindings.findChildViewById(rootView, id);
      if (cardAppNetflix == null) {
        break missingId;
      }

      id = R.id.cardAppPlutoTv;
      LinearLayout cardAppPlutoTv = ViewBindings.findChildViewById(rootView, id);
      if (cardAppPlutoTv == null) {
        break missingId;
      }

      id = R.id.cardAppSlim;
      LinearLayout cardAppSlim = ViewBindings.findChildViewById(rootView, id);
      if (cardAppSlim == null) {
        break missingId;
      }

      id = R.id.cardAppSpotify;
      LinearLayout cardAppSpotify = ViewBindings.findChildViewById(rootView, id);
      if (cardAppSpotify == null) {
        break missingId;
      }

      id = R.id.cardAppUnitv;
      LinearLayout cardAppUnitv = ViewBindings.findChildViewById(rootView, id);
      if (cardAppUnitv == null) {
        break missingId;
      }

      id = R.id.cardAppYoutube;
      LinearLayout cardAppYoutube = ViewBindings.findChildViewById(rootView, id);
      if (cardAppYoutube == null) {
        break missingId;
      }

      id = R.id.cardConfigServidor;
      LinearLayout cardConfigServidor = ViewBindings.findChildViewById(rootView, id);
      if (cardConfigServidor == null) {
        break missingId;
      }

      id = R.id.cardConfigWifi;
      LinearLayout cardConfigWifi = ViewBindings.findChildViewById(rootView, id);
      if (cardConfigWifi == null) {
        break missingId;
      }

      id = R.id.cardMinhaContaPix;
      LinearLayout cardMinhaContaPix = ViewBindings.findChildViewById(rootView, id);
      if (cardMinhaContaPix == null) {
        break missingId;
      }

      id = R.id.cardSairApp;
      LinearLayout cardSairApp = ViewBindings.findChildViewById(rootView, id);
      if (cardSairApp == null) {
        break missingId;
      }

      id = R.id.imgAppApk1;
      ImageView imgAppApk1 = ViewBindings.findChildViewById(rootView, id);
      if (imgAppApk1 == null) {
        break missingId;
      }

      id = R.id.imgAppApk2;
      ImageView imgAppApk2 = ViewBindings.findChildViewById(rootView, id);
      if (imgAppApk2 == null) {
        break missingId;
      }

      id = R.id.imgAppGloboplay;
      ImageView imgAppGloboplay = ViewBindings.findChildViewById(rootView, id);
      if (imgAppGloboplay == null) {
        break missingId;
      }

      id = R.id.imgAppIptv;
      ImageView imgAppIptv = ViewBindings.findChildViewById(rootView, id);
      if (imgAppIptv == null) {
        break missingId;
      }

      id = R.id.imgAppNetflix;
      ImageView imgAppNetflix = ViewBindings.findChildViewById(rootView, id);
      if (imgAppNetflix == null) {
        break missingId;
      }

      id = R.id.imgAppPlutoTv;
      ImageView imgAppPlutoTv = ViewBindings.findChildViewById(rootView, id);
      if (imgAppPlutoTv == null) {
        break missingId;
      }

      id = R.id.imgAppSlim;
      ImageView imgAppSlim = ViewBindings.findChildViewById(rootView, id);
      if (imgAppSlim == null) {
        break missingId;
      }

      id = R.id.imgAppSpotify;
      ImageView imgAppSpotify = ViewBindings.findChildViewById(rootView, id);
      if (imgAppSpotify == null) {
        break missingId;
      }

      id = R.id.imgAppUnitv;
      ImageView imgAppUnitv = ViewBindings.findChildViewById(rootView, id);
      if (imgAppUnitv == null) {
        break missingId;
      }

      id = R.id.imgAppYoutube;
      ImageView imgAppYoutube = ViewBindings.findChildViewById(rootView, id);
      if (imgAppYoutube == null) {
        break missingId;
      }

      // Only View is required here, so unlike the other lookups this one cannot fail with
      // ClassCastException whatever class the layout uses for this ID.
      id = R.id.indicadorStatusOnline;
      View indicadorStatusOnline = ViewBindings.findChildViewById(rootView, id);
      if (indicadorStatusOnline == null) {
        break missingId;
      }

      id = R.id.tvDiasRestantesBadge;
      TextView tvDiasRestantesBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvDiasRestantesBadge == null) {
        break missingId;
      }

      id = R.id.tvNomeClienteHeader;
      TextView tvNomeClienteHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvNomeClienteHeader == null) {
        break missingId;
      }

      id = R.id.tvRedeWifiAtual;
      TextView tvRedeWifiAtual = ViewBindings.findChildViewById(rootView, id);
      if (tvRedeWifiAtual == null) {
        break missingId;
      }

      id = R.id.tvResumoContaCard;
      TextView tvResumoContaCard = ViewBindings.findChildViewById(rootView, id);
      if (tvResumoContaCard == null) {
        break missingId;
      }

      id = R.id.tvSerialLauncher;
      TextView tvSerialLauncher = ViewBindings.findChildViewById(rootView, id);
      if (tvSerialLauncher == null) {
        break missingId;
      }

      id = R.id.tvStatusAssinaturaHeader;
      TextView tvStatusAssinaturaHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusAssinaturaHeader == null) {
        break missingId;
      }

      id = R.id.tvStatusConexao;
      TextView tvStatusConexao = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusConexao == null) {
        break missingId;
      }

      id = R.id.tvSubtituloBannerTeste;
      TextView tvSubtituloBannerTeste = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtituloBannerTeste == null) {
        break missingId;
      }

      id = R.id.tvTituloBannerTeste;
      TextView tvTituloBannerTeste = ViewBindings.findChildViewById(rootView, id);
      if (tvTituloBannerTeste == null) {
        break missingId;
      }

      // Argument order follows the constructor's parameter order; the ScrollView cast throws
      // ClassCastException if bind is given a root of another class.
      return new ActivityLauncherBinding((ScrollView) rootView, bannerPeriodoTeste, cardAppApk1,
          cardAppApk2, cardAppGloboplay, cardAppIptv, cardAppNetflix, cardAppPlutoTv, cardAppSlim,
          cardAppSpotify, cardAppUnitv, cardAppYoutube, cardConfigServidor, cardConfigWifi,
          cardMinhaContaPix, cardSairApp, imgAppApk1, imgAppApk2, imgAppGloboplay, imgAppIptv,
          imgAppNetflix, imgAppPlutoTv, imgAppSlim, imgAppSpotify, imgAppUnitv, imgAppYoutube,
          indicadorStatusOnline, tvDiasRestantesBadge, tvNomeClienteHeader, tvRedeWifiAtual,
          tvResumoContaCard, tvSerialLauncher, tvStatusAssinaturaHeader, tvStatusConexao,
          tvSubtituloBannerTeste, tvTituloBannerTeste);
    }
    // Example: if the layout lacks only tvStatusConexao, every lookup up to
    // tvStatusAssinaturaHeader succeeds, id holds R.id.tvStatusConexao, and the message ends in
    // id/tvStatusConexao.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
