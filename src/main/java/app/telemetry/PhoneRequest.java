/*
 * Holds the settings of one request: a label, description, prefix, secure and verbose flags, and
 * an Android Context, plus an enabled flag that starts false and is set through setEnabled.
 */
package app.telemetry;

import android.content.Context;

import java.io.Serializable;

public class PhoneRequest implements Serializable {
    public String label;
    public String description;
    public boolean enabled = false;
    public boolean secure;
    public String prefix;
    public boolean verbose;
    public Context context;

    public PhoneRequest(Context context, String label, String description, boolean secure, String prefix, boolean verbose) {
        this.label = label;
        this.description = description;
        this.secure = secure;
        this.prefix = prefix;
        this.context = context;
        this.verbose = verbose;
    }

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }
}
