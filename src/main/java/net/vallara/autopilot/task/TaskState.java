/*
 * The states a task moves through, starting from INIT.
 */
package net.vallara.autopilot.task;

public enum TaskState {
    INIT, RUNNING, SUCCESS, FAILED, CANCELED
}
