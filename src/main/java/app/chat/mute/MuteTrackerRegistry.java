/*
 * Process-wide, lazily created registry that keeps one MuteTracker per toId and creates it on
 * first request, labelled with "群" plus the id.
 */
package app.chat.mute;

import java.util.HashMap;

public class MuteTrackerRegistry {
	private static MuteTrackerRegistry  instance = null;
    private HashMap trackers = new HashMap();
    
    public static MuteTrackerRegistry getInstance(){
        if(instance==null)
        	instance = new MuteTrackerRegistry();
        return instance;
    }
    
    public void clear(){
    	// After clear, the next getTracker for any id builds a fresh tracker with zeroed counts.
    	trackers.clear();
    }
    
    public MuteTracker getTracker(String toId){
    	MuteTracker tracker = (MuteTracker)trackers.get(toId);
    	if(tracker == null){
    		tracker = new MuteTracker("群"+toId);
    		trackers.put(toId, tracker);	
    	}
    	return tracker;
    }
}
