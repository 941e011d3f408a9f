// Stand-in for androidx.viewbinding (not served by the registry): only the members that the
// generated classes in com.draradex.mdm.databinding call.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
