package com.obvenix;

import android.os.Handler;

/**
 * Ejecuta un Runnable en el hilo del Handler cada periodo (ms) hasta que se llama stop(). La
 * primera ejecucion ocurre un periodo despues de start().
 */
public class UITimer {

    private Handler handler;
    private Runnable runMethod;
    private int intervalMs;
    private boolean enabled = false;

    /**
     * The same Runnable instance is posted and removed, so stop() can cancel a tick that is
     * already queued.
     */
    private final Runnable timer_tick = new Runnable() {
        public void run() {
            if (!enabled) {
                return;
            }
            runMethod.run();
            // Se vuelve a programar solo si nadie lo detuvo durante la ejecucion
            if (enabled) {
                handler.postDelayed(timer_tick, intervalMs);
            }
        }
    };

    public UITimer(Handler handler, Runnable runMethod, int intervalMs) {
        this.handler = handler;
        this.runMethod = runMethod;
        this.intervalMs = intervalMs;
    }

    /**
     * A second start() while running is ignored, so two tick chains never run at the same time.
     */
    public void start() {
        if (enabled) {
            return;
        }
        enabled = true;
        handler.postDelayed(timer_tick, intervalMs);
    }

    /**
     * The enabled flag also stops a tick that is running right now, because the tick checks the
     * flag before rescheduling itself.
     */
    public void stop() {
        enabled = false;
        handler.removeCallbacks(timer_tick);
    }
}
