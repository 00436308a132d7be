// Stands in for the phone's activity host: with Robolectric's faking tab shadows replaced, the real
// TabHost.TabSpec code runs (indicator and content are really set up).
package travel.stub.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecEx {}
