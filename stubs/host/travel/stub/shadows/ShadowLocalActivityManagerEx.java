// Stands in for the phone's activity host: the real LocalActivityManager needs the system's ActivityThread
// to start a tab's activity, which SDK 35 under Robolectric lacks. Each embedded activity is built with an
// ActivityController and follows the containing group's state as the real manager moves it.
package travel.stub.shadows;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManagerEx {
  // States as in the real manager: STARTED covers started and paused, CREATED covers stopped.
  private static final int INITIALIZING = 1, CREATED = 2, STARTED = 3, RESUMED = 4, DESTROYED = 5;

  private static final class Rec {
    final String id;
    Intent intent;
    ActivityController<? extends Activity> controller;
    int state = INITIALIZING;
    Rec(String id) { this.id = id; }
  }

  @RealObject private LocalActivityManager real;
  private final Map<String, Rec> recs = new LinkedHashMap<>();
  private Rec resumed;
  private int curState = INITIALIZING;
  private Bundle savedStates;

  private Activity parent() { return ReflectionHelpers.getField(real, "mParent"); }
  private boolean singleMode() { return ReflectionHelpers.<Boolean>getField(real, "mSingleMode"); }

  @Implementation
  protected Window startActivity(String id, Intent intent) {
    if (curState == INITIALIZING) {
      throw new IllegalStateException("Activities can't be added until the containing group has been created.");
    }
    Rec r = recs.get(id);
    if (singleMode() && resumed != null && resumed != r && curState == RESUMED) moveTo(resumed, STARTED);
    if (r != null && r.controller != null) {
      ComponentName old = r.intent.getComponent(), now = component(intent);
      if (old != null && old.equals(now)) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode(now) != ActivityInfo.LAUNCH_MULTIPLE) {
          r.controller.newIntent(intent);
          return reuse(r, intent);
        }
        if (r.intent.filterEquals(intent) && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
          return reuse(r, intent);
        }
      }
      destroy(r); // same id, different activity or intent: the old one goes
    }
    if (r == null) { r = new Rec(id); recs.put(id, r); }
    r.intent = intent;
    r.state = INITIALIZING;
    ComponentName cn = component(intent);
    Class<? extends Activity> type;
    try {
      type = Class.forName(cn.getClassName(), true, parent().getClass().getClassLoader()).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Unable to start activity " + cn, e);
    }
    Intent launch = new Intent(intent).setComponent(cn);
    Bundle saved = savedStates == null ? null : savedStates.getBundle(id);
    if (savedStates != null) savedStates.remove(id);
    r.controller = Robolectric.buildActivity(type, launch).create(saved).start();
    if (saved != null) r.controller.restoreInstanceState(saved);
    r.controller.postCreate(saved);
    r.state = STARTED;
    if (curState == RESUMED) moveTo(r, RESUMED);
    if (singleMode()) resumed = r;
    return r.controller.get().getWindow();
  }

  private Window reuse(Rec r, Intent intent) {
    r.intent = intent;
    moveTo(r, curState);
    if (singleMode()) resumed = r;
    return r.controller.get().getWindow();
  }

  private ComponentName component(Intent intent) {
    if (intent.getComponent() != null) return intent.getComponent();
    ResolveInfo ri = parent().getPackageManager().resolveActivity(intent, 0);
    if (ri == null || ri.activityInfo == null) throw new IllegalArgumentException("No activity for " + intent);
    return new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
  }

  private int launchMode(ComponentName cn) {
    try {
      return parent().getPackageManager().getActivityInfo(cn, 0).launchMode;
    } catch (Exception e) {
      return ActivityInfo.LAUNCH_MULTIPLE;
    }
  }

  private void moveTo(Rec r, int desired) {
    if (r.controller == null || r.state == DESTROYED || desired == INITIALIZING || r.state == desired) return;
    if (desired == DESTROYED) { destroy(r); return; }
    if (desired == RESUMED) r.controller.resume(); // restarts first if stopped
    else if (desired == STARTED) { if (r.state == RESUMED) r.controller.pause(); else r.controller.restart(); }
    else { if (r.state == RESUMED) r.controller.pause(); r.controller.stop(); }
    r.state = desired;
  }

  private void destroy(Rec r) {
    if (r.controller == null || r.state == DESTROYED) return;
    if (r.state == RESUMED) r.controller.pause();
    if (r.state >= STARTED) r.controller.stop();
    r.controller.destroy();
    r.state = DESTROYED;
    if (resumed == r) resumed = null;
  }

  /**
   * The finish argument is ignored, so the record is always removed and its activity destroyed.
   * The real manager removes the record only when finish is true.
   */
  @Implementation
  protected Window destroyActivity(String id, boolean finish) {
    Rec r = recs.remove(id);
    if (r == null || r.controller == null) return null;
    Window w = r.controller.get().getWindow();
    destroy(r);
    return w;
  }

  @Implementation
  protected Activity getCurrentActivity() { return resumed == null ? null : resumed.controller.get(); }

  @Implementation
  protected String getCurrentId() { return resumed == null ? null : resumed.id; }

  @Implementation
  protected Activity getActivity(String id) {
    Rec r = recs.get(id);
    return r == null || r.controller == null ? null : r.controller.get();
  }

  @Implementation
  protected void dispatchCreate(Bundle state) {
    savedStates = state;
    curState = CREATED;
  }

  /**
   * Saves a fresh bundle for every activity that is not yet destroyed, unlike the real manager,
   * which saves afresh only the resumed activity or one that already holds saved state.
   */
  @Implementation
  protected Bundle saveInstanceState() {
    Bundle state = null;
    for (Rec r : recs.values()) {
      if (r.controller == null || r.state == DESTROYED) continue;
      Bundle b = new Bundle();
      r.controller.saveInstanceState(b);
      if (state == null) state = new Bundle();
      state.putBundle(r.id, b);
    }
    return state;
  }

  @Implementation
  protected void dispatchResume() {
    curState = RESUMED;
    if (singleMode()) { if (resumed != null) moveTo(resumed, RESUMED); }
    else for (Rec r : new ArrayList<>(recs.values())) moveTo(r, RESUMED);
  }

  /**
   * The finishing flag is ignored here, unlike the real manager, which records it before pausing.
   */
  @Implementation
  protected void dispatchPause(boolean finishing) {
    curState = STARTED;
    if (singleMode()) { if (resumed != null) moveTo(resumed, STARTED); }
    else for (Rec r : new ArrayList<>(recs.values())) moveTo(r, STARTED);
  }

  @Implementation
  protected void dispatchStop() {
    curState = CREATED;
    for (Rec r : new ArrayList<>(recs.values())) moveTo(r, CREATED);
  }

  /**
   * Always null here, so the embedded activities' retained instances are never gathered, unlike
   * the real manager, which collects each activity's instance into the map.
   */
  @Implementation
  protected HashMap<String, Object> dispatchRetainNonConfigurationInstance() { return null; }

  @Implementation
  protected void removeAllActivities() { dispatchDestroy(true); }

  @Implementation
  protected void dispatchDestroy(boolean finishing) {
    for (Rec r : new ArrayList<>(recs.values())) destroy(r);
    recs.clear();
    resumed = null;
  }
}
