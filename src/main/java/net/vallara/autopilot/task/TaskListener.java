/*
 * Callback for how a task ended, with an ErrorResult on failure.
 */
package net.vallara.autopilot.task;

import net.vallara.autopilot.internal.ErrorResult;

public interface TaskListener {
    void onSuccess();

    void onFailure(ErrorResult errorResult);
}
