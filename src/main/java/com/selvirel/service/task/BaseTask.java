/*
 * Shared base for queued tasks: run() brackets the subclass's perform() with status flags and
 * gives it a fresh LoginRegisterHelper in api for that run.
 */
package com.selvirel.service.task;

import com.selvirel.service.LoginRegisterHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseTask implements Task {
    protected volatile AtomicBoolean started = new AtomicBoolean(false);
    protected volatile AtomicBoolean running = new AtomicBoolean(false);
    protected volatile AtomicBoolean finished = new AtomicBoolean(false);
    protected LoginRegisterHelper api;
    protected String name;

    public BaseTask(String name) {
        this.name = name;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        started.set(false);
        running.set(true);

        // api stays null until run() starts, so only perform() can rely on it.
        api = new LoginRegisterHelper();
        perform();
        running.set(false);
        finished.set(true);
    }

    protected abstract void perform();

    @Override
    public String toString() {
        return name != null ? name : super.toString();
    }
}
