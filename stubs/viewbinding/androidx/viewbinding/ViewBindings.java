// Stand-in for androidx.viewbinding (not served by the registry): only the members that the
// generated classes in com.draradex.mdm.databinding call.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {
  private ViewBindings() {}

  /** The first view with this id among the descendants of rootView, or null. */
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup grupo = (ViewGroup) rootView;
    for (int i = 0; i < grupo.getChildCount(); i++) {
      View encontrada = grupo.getChildAt(i).findViewById(id);
      if (encontrada != null) {
        return (T) encontrada;
      }
    }
    return null;
  }
}
