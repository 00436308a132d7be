// Stands in for the phone's activity host: with Robolectric's faking tab shadows replaced, the real
// ActivityGroup code runs (getCurrentActivity() asks the LocalActivityManager).
package travel.stub.shadows;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityGroup.class)
public class ShadowActivityGroupEx extends ShadowActivity {}
