/*
 * Drives a TaskDispatcher limited to two running groups, using tasks whose jobs and listeners
 * append to one shared log, so the test can assert the exact order of starts, cancels and results.
 * Tasks count as duplicates when their jobs share a key.
 */
package net.vallara.autopilot.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.internal.ErrorResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherTest {
    private final List<String> log = new ArrayList<>();

    private class KeyJob extends Job {
        final String key;

        KeyJob(String key) {
            this.key = key;
        }

        @Override
        protected void execute() {
            log.add("execute " + key);
        }

        @Override
        protected void cancel() {
            log.add("cancel " + key);
            // Passing on to Job.cancel keeps the base class's own cancel handling.
            super.cancel();
        }
    }

    private class KeyTask extends Task {
        KeyTask(final String key, final String name) {
            super(new KeyJob(key));
            setListener(new TaskListener() {
                @Override
                public void onSuccess() {
                    log.add("success " + name);
                }

                @Override
                public void onFailure(ErrorResult errorResult) {
                    log.add("failure " + name);
                }
            });
        }

        KeyJob job() {
            // The cast relies on getGroup returning the KeyJob handed to super.
            return (KeyJob) getGroup();
        }

        @Override
        public boolean isDuplicateOf(Task otherTask) {
            return otherTask instanceof KeyTask && job().key.equals(((KeyTask) otherTask).job().key);
        }
    }

    @Test
    public void runsWithinLimitSharesDuplicatesAndCancelsByTag() {
        TaskDispatcher dispatcher = new TaskDispatcher(2);
        KeyTask a = new KeyTask("A", "a");
        KeyTask b = new KeyTask("B", "b");
        KeyTask c = new KeyTask("C", "c");
        KeyTask c2 = new KeyTask("C", "c2");
        KeyTask d = new KeyTask("D", "d");
        KeyTask a2 = new KeyTask("A", "a2");
        c.setTag("t");
        c2.setTag("t");
        dispatcher.enqueue(a);
        dispatcher.enqueue(b);
        dispatcher.enqueue(c);
        dispatcher.enqueue(c2);
        dispatcher.enqueue(d);
        dispatcher.enqueue(a2);
        // Two groups work; c2 and a2 join the groups of c and a, and their own jobs are dropped unrun.
        assertEquals(List.of("execute A", "execute B", "cancel C", "cancel A"), log);
        // Both c and its duplicate c2 carry tag t.
        assertEquals(2, dispatcher.findByTag("t").size());

        log.clear();
        // Cancelling the waiting tag-t group calls its job's cancel at once.
        dispatcher.cancelByTag("t");
        assertTrue(dispatcher.findByTag("t").isEmpty());
        a.job().onSuccess();
        // Listener calls arrive through the main looper, so they appear only after idle(). Both a
        // and a2 hear a's success, and the finished job is then cancelled. The freed slot goes to
        // D, skipping the cancelled C group.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel C", "success a", "success a2", "cancel A", "execute D"), log);

        log.clear();
        // This failure frees B's slot with nothing left queued, so no new job starts.
        b.job().onFailure(new ErrorResult(-1, "boom"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failure b", "cancel B"), log);
    }
}
