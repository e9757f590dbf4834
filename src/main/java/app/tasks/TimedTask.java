/*
 * Task wrapping a Callback: runOnce invokes it once and returns -1L. The label and enabled flag go
 * to ScheduledTask and are also kept here.
 */
package app.tasks;

import app.funds.model.Callback;

public final class TimedTask extends ScheduledTask {
    final String label;
    final boolean enabled;
    final Callback action;

    public TimedTask(String label, boolean enabled, Callback action) {
        super(label, enabled);
        this.label = label;
        this.enabled = enabled;
        this.action = action;
    }

    @Override
    public long runOnce() {
        action.invoke();
        return -1L;
    }
}
