package com.valrelia.android.dc.domain.model;

/**
 * Where NetworkExecutor delivers a result: the UI thread, the thread that ran the call, or the
 * thread that started it.
 */
public enum RuntimeThread {
    MAIN, EXECUTOR, CALLER
}
