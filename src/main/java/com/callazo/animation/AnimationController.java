/*
 * Keeps the active animations in one process-wide instance and drives them from onFrame, which is
 * given the current time on each frame. Animations ask to be removed through remove while they are
 * being updated. Those requests are collected in removals, applied only after the whole update
 * pass, and then cleared.
 */
package com.callazo.animation;

import java.util.concurrent.ConcurrentSkipListSet;

public class AnimationController
{
    private static AnimationController single;
    private ConcurrentSkipListSet<Animation> animations = new ConcurrentSkipListSet<>();
    private ConcurrentSkipListSet<Animation> removals = new ConcurrentSkipListSet<>();
    private long frameCount;

    public static AnimationController getController()
    {
        if (single == null)
            synchronized (AnimationController.class)
            {
                if (single == null)
                    single = new AnimationController();
            }
        return single;
    }

    private AnimationController()
    {

    }

    protected void add(Animation a)
    {
        animations.add(a);
    }

    public void onFrame(double timeNow)
    {
        // Counted on every call, even when nothing is animating.
        ++frameCount;
        if (!animations.isEmpty())
        {
            for (Animation a : animations)
                a.update(timeNow);
            for (Animation a : removals)
                animations.remove(a);
            removals.clear();
        }
    }

    protected void remove(Animation a)
    {
        removals.add(a);
    }

    public long getFrameCount()
    {
        return frameCount;
    }

}
