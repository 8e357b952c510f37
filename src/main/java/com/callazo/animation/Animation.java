/*
 * Runs time-based animations as a small state machine driven by a shared controller. start queues
 * the animation with AnimationController, and on each frame the controller calls update with the
 * current time, which hands off to the current State. IDLE fixes the start time as now plus delay,
 * and PRESTART waits for that time and fires onStart. STARTED reports progress from 0 to 1 to the
 * Listener and fires onStop once the duration has passed, and COMPLETED asks the controller to
 * drop the animation. A state that moves on runs the next state at once, so one frame can pass
 * through several states.
 */
package com.callazo.animation;

public class Animation implements Comparable
{
    private State state = State.IDLE;

    /**
     * Orders by hash code, highest first, which is the ordering the controller's sorted set uses.
     */
    public int compareTo(Object o)
    {
        return Integer.compare(o.hashCode(), hashCode());
    }

    enum State
    {
        IDLE(false, false)
                {
                    @Override
                    void update(Animation animation, double timeNow)
                    {
                        // The delay is counted from the first frame after start, not from the
                        // start call itself.
                        animation.startTime = animation.delay + timeNow;
                        animation.state = PRESTART;
                        PRESTART.update(animation, timeNow);
                    }
                },

        PRESTART(true, false)
                {
                    @Override
                    void update(Animation animation, double timeNow)
                    {
                        if (timeNow < animation.startTime)
                            return;

                        animation.state = STARTED;
                        if (animation.callback != null)
                            animation.callback.onStart();
                        STARTED.update(animation, timeNow);
                    }
                },
        STARTED(true, true)
                {
                    @Override
                    void update(Animation animation, double timeNow)
                    {
                        // With startTime 10.5 and duration 2, a frame at 11.5 gives (11.5 - 10.5)
                        // / 2 = 0.5, and frames past 12.5 are clamped to 1.
                        float progress = (float) ((timeNow - animation.startTime) / animation.duration);
                        if (progress > 1.0f)
                            progress = 1.0f;

                        animation.listener.onProgress(progress);

                        // Progress is reported before the end check, so the final frame passes 1.0
                        // to the listener before onStop fires.
                        if (timeNow >= animation.startTime + animation.duration)
                        {
                            if (animation.callback != null)
                                animation.callback.onStop();
                            animation.state = COMPLETED;
                            COMPLETED.update(animation, timeNow);
                        }
                    }
                },
        COMPLETED(false, true)
                {
                    @Override
                    void update(Animation animation, double timeNow)
                    {
                        // Only queues the removal; the controller applies it after the current
                        // frame's pass.
                        AnimationController.getController().remove(animation);
                    }
                };

        /**
         * runState is true while waiting or playing (PRESTART, STARTED); startState is true once
         * playing has begun (STARTED, COMPLETED).
         */
        boolean runState, startState;

        abstract void update(Animation animation, double timeNow);

        State(boolean runState, boolean startState)
        {
            this.runState = runState;
            this.startState = startState;
        }
    }

    private float delay, duration;
    private double startTime;
    private Listener listener;
    private Callback callback;

    interface Callback
    {
        void onStart();
        void onStop();
    }

    public interface Listener
    {
        void onProgress(float progress);    // Progress fraction will go from 0 to 1.
    }

    public Animation(float delay, float duration, Listener listener)
    {
        this.delay = delay;
        this.duration = duration;
        this.listener = listener;
    }

    /**
     * Delay stays 0, so playback begins on the first frame.
     */
    public Animation(float duration, Listener listener)
    {
        this.duration = duration;
        this.listener = listener;
    }

    public boolean isRunning()
    {
        return state.runState;
    }

    public void setDelay(float delay)
    {
        this.delay = delay;
    }

    public void setDuration(float duration)
    {
        this.duration = duration;
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    public boolean isStarted()
    {
        return state.startState;
    }

    public boolean isCompleted()
    {
        return state == State.COMPLETED;
    }

    protected boolean update(double timeNow)
    {
        // Returns true whatever the state; the controller ignores the result.
        state.update(this, timeNow);

        return true;
    }

    /**
     * Only a started or completed animation is affected. It jumps to COMPLETED without calling
     * onStop, and the controller drops it during the next frame.
     */
    public void stop()
    {
        if (isStarted())
            state = State.COMPLETED;
    }

    /**
     * Refuses while waiting or playing. An idle or completed animation is reset to IDLE and
     * re-added, so a finished animation can be replayed.
     */
    public boolean start()
    {
        if (isRunning())
            return false;
        state = State.IDLE;
        AnimationController.getController().add(this);
        return true;
    }

    /**
     * During the delay stop changes nothing, so start then returns false and the pending run
     * carries on.
     */
    public void restart()
    {
        stop();
        start();
    }

}
