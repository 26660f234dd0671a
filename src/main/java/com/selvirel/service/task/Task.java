/*
 * Type accepted by Scheduler.enqueue(); a task is simply a Runnable.
 */
package com.selvirel.service.task;

public interface Task extends Runnable {}
