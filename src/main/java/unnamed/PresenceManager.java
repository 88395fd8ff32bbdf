package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Controls the status polling of the gates.
 */

public class PresenceManager {

    /** Itself */
    private static PresenceManager instance=null;
    
    /* Common timer for status polling */

    private Timer statusTimer = null;

    /* 
     * Used for scheduling task to change gate statuses later in separate threads.
     * 
     */

    private Timer scheduler = null;
    
    /* Pending status reset tasks per gate */
    
    private Hashtable timers = new Hashtable();

    /* Gates and their statuses */
    
    private Hashtable statuses = new Hashtable();

    /* Global status */
    private int state;

    /**
     * A pending reset task whose run has not yet checked the flag does nothing once cancelRun()
     * has set it.
     */
    private abstract static class StatusTask extends TimerTask {

    	public abstract void cancelRun();
    	
    }
    
    /**
     * The global state starts at 1, with no polling timer.
     */
    public PresenceManager() {
        scheduler = new Timer();
        state = 1;
    }
    
    /**
     * The only way to get this instance
     */
    public static PresenceManager getInstance() {
        // Created lazily on the first call.
        if (null == instance) {
            instance = new PresenceManager();
        }
        return instance;
    }

  
    
    private final void startTimer(int state) {
        
        // The old timer is cancelled first, so at most one polling timer runs.
        if (null != statusTimer) {
            statusTimer.cancel();
            statusTimer = null;
        }
        this.state = state;
        
        // Activate it again with new interval
        int interval = (state==3 ?
        		        30*1000 : // 30s for typing
        		        SettingsForm.pollIntervalMs);
        
        // The first noop is sent only after one full interval.
        statusTimer = new Timer();
        
        statusTimer.schedule(new TimerTask() {
            public void run() {
                IMLoader.getConnectionManager().sendNoop();
            }
        }, interval, interval);   
                
    }

    public final synchronized void stopAll() {
        // A null timer means polling already stopped. Pending reset tasks and stored statuses are
        // then left as they are.
        if (null==statusTimer) {
         	return;
        }
        
        Enumeration enumeration;
        
    	// Cancel the pending status timers
    	enumeration = timers.elements();
	    while (enumeration.hasMoreElements()) {
	    	((TimerTask)(enumeration.nextElement())).cancel();
	    }
	    timers.clear();
        
        state = 1;
        statuses.clear();

        // Stop the polling timer
        statusTimer.cancel();
        statusTimer = null;
    }

    /**
     * Sets the status of a gate; the typing state falls back after 72 s.
     */
    public synchronized void setStatus(final char network, int status) {

    	// The key is the gate character as a one-character string.
    	String key = String.valueOf(network);
    	StatusTask task;
    	
    	// At most one pending reset per gate. Any new status replaces it.
    	task = (StatusTask) timers.remove(key);
    	if (null != task) {
    		task.cancelRun();
    		task.cancel();
    	}

    	if (status == 3) {

    		/* Remove it after 72s */
    		
    		task = new StatusTask() {
    			
    			private boolean cancelled = false;
    			
    			public void run() {
    				if (cancelled) return;
    				// After 72000 ms the typing status 3 drops to 2, and the global state is
    				// re-evaluated.
    				setStatus(network, 2);
    			}

    			public void cancelRun() {
    				cancelled = true;
    			}
    		};
    		
    		timers.put(key, task);

    		scheduler.schedule(task, 72000); 
    		
    	} else if (status == 1) {

    		IMLoader.getContactManager().updateContact(network, (byte) 6);
    	}


        statuses.put(key, new Integer(status));
        refreshState();
    }

    /**
     * The global state is the highest gate status, never below 1, so an empty map gives 1. Maxima
     * other than 1 to 3 leave the timer as it is.
     */
    private void refreshState() {
        Enumeration enumeration = statuses.elements();
        int max=1;
        while (enumeration.hasMoreElements()) {
            Integer value = (Integer)enumeration.nextElement();
            if (value.intValue()>max) {
                max = value.intValue();
            }
        }
        // An unchanged maximum keeps the running timer without restarting it.
        if (state == max) return;

        switch (max) {
            case 1:
                stopAll();
                break;
            case 2:
                startTimer(2);
                break;
            case 3:
                startTimer(3);
                break;
        }
    }

    public synchronized void resetIfConnecting()
    {
        // Restarts polling, so the next noop waits a full interval. startTimer cancels the running
        // timer; the gates' statuses are kept.
        if (state==2) {
            startTimer(2);
        }
    }

}
