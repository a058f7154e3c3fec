/*
 * Runs one cell state update as a Runnable and then reports to CellStateUpdater whether the state
 * key changed.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.CellStateUpdater;

public class CellUpdateTask implements Runnable {
  public boolean enabled = false;
	public boolean refresh = false;
  public Context context = null;
	
  public CellUpdateTask(final Context context, final boolean enabled, final boolean refresh) {
    this.context = context;
    this.enabled = enabled;
		this.refresh = refresh;
  }
	
  public void run() {

    boolean updated = true;

    if(enabled) {
      final String old = CellStateUpdater.getStateKey();
      CellStateUpdater.update(context, enabled, refresh);
      final String curr = CellStateUpdater.getStateKey();
      // A change counts only if the new key is non-null and differs. Null to "a" counts as
      // changed, but "a" to null does not.
      updated = (old != null) ? (curr != null && !old.equals(curr)) : (curr != null);
    } else {
      CellStateUpdater.update(context, false, refresh);
		}
    
    // In the disabled branch updated stays true, so a change is reported.
    CellStateUpdater.onUpdateFinished(updated);
  }
	
}
