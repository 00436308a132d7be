// Stands in for the phone's activity host: with Robolectric's faking tab shadows replaced, the real
// TabHost code runs (tabs really start their activities through the LocalActivityManager).
package travel.stub.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHostEx extends ShadowViewGroup {}
