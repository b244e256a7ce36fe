package lanbenor.nohadev;

import android.os.Handler;

/**
 * Runs an action every {@link #interval} milliseconds on the thread that made the helper. The
 * owner starts it by posting {@link #runnable} and stops it by removing its callbacks, keeping
 * {@link #running} in step.
 */
public class BlinkHelper
{
    /**
     * new Handler() binds to the looper of the thread that builds the helper, so that thread must
     * have one.
     */
    final Handler handler = new Handler();
    final Runnable runnable;
    final long interval = 500L;
    boolean running;

    public BlinkHelper(final Runnable action)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();
                // Reposting after the action keeps the cycle going until the callbacks are
                // removed. An action that throws ends the cycle.
                handler.postDelayed(this, interval);
            }
        };
    }
}
