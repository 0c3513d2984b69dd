/*
 * Stand-in for MPAndroidChart's ComponentBase (2.x API): the enabled flag shared by the chart's
 * legend and axes. Written for this app, not the library's code.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
