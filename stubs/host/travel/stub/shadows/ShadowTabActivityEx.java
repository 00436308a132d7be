// Stands in for the phone's activity host: with Robolectric's faking tab shadows replaced, the real
// TabActivity code runs (getTabHost() gives the TabHost of the activity's own content).
package travel.stub.shadows;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TabActivity.class)
public class ShadowTabActivityEx extends ShadowActivity {}
