package nn.pp.rc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

/**
 *  GenericTimer notifies an ActionListener through the shared
 *  TimerQueue after a given delay.
 */
public class GenericTimer
        implements Serializable
{

    boolean repeats = true;
        
    long expirationTime;
        
    protected ActionListener actionListener;
        
    int delay;
        
    GenericTimer nextTimer;
        
    boolean running;
        
    boolean notify;

    /**
     * Constructor for GenericTimer
     *
     * @param delay             delay in milliseconds
     * @param actionListener    An actionListener
     */
    public GenericTimer(int delay, ActionListener actionListener)
    {
        this.delay = delay;
        this.actionListener = actionListener;
    }

    TimerQueue timerQueue()
    {
        return TimerQueue.sharedInstance();
    }

    /**
     * @param delay delay in milliseconds, must not be negative
     */

    public void setDelay(int delay)
    {
        if (delay < 0)
            throw new IllegalArgumentException(T.__("Invalid delay:") + 
		    " " + delay);
        this.delay = delay;
    }

    /**
     * @return The delay value
     */

    public int getDelay()
    {
        return delay;
    }

    /**
     * @param repeats boolean
     */

    public void setRepeats(boolean repeats)
    {
        this.repeats = repeats;
    }

    /**
     * @return The repeats value
     */

    public boolean isRepeats()
    {
        return repeats;
    }

    /**
     * @return whether the timer is in the timer queue
     */

    public boolean isRunning()
    {
        return timerQueue().containsTimer(this);
    }

    public void start()
    {
        notify = true;
        timerQueue().addTimer(this, System.currentTimeMillis() + getDelay());
    }

    public void stop()
    {
        timerQueue().removeTimer(this);
        repeats = false;
        notify = false;
    }

    synchronized void post()
    {
        if (notify)
            actionListener.actionPerformed(new ActionEvent(this, 0, ""));
    }
}
