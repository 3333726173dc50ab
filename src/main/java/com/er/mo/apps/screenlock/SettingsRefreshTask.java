/*
 * Runnable that, when run, tells the given SettingsActivity to dismiss its progress display.
 */
package com.er.mo.apps.screenlock;

class SettingsRefreshTask implements Runnable {

    final SettingsActivity activity;

    SettingsRefreshTask(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.dismissProgress();
    }
}
