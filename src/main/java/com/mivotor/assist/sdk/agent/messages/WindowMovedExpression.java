package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * Represents the message sent when a window has been moved.
 * 
 */
public class WindowMovedExpression extends AbstractExpression {
    
    /** The message packet type defined for this command. */
    public static int WINDOW_MOVED_TYPE = 1002;
    
    /** Logging tag. */
    private static final String TAG = WindowMovedExpression.class.getSimpleName();
    
    /**
     * Constructor that injects the Command implementaiton necessary to actually
     * process the receipt of this message.
     * 
     * @param command
     *            Execution strategy.
     */
    public WindowMovedExpression(Command command) {
        super(command);
    }
    
    /**
     * Only type 1002 is executed. The injected command gets the full message bytes, not the parsed
     * Message.
     */
    @Override
    public boolean interpret(byte[] command, AEDParticipant participant, AEDTopic topic) {
        boolean status = false;
        Message m = parseMessage(command);
        
        if (m.getType() == WINDOW_MOVED_TYPE) {
            Log.i(TAG, "Recognised agent command [" + WINDOW_MOVED_TYPE + "] - " + "delegating to command object...");
            this.execute(command, participant, topic);
            status = true;
        }
        return status;
    }
    
    /**
     * Equality and hashCode both rest on the simple class name, so all instances are
     * interchangeable as keys.
     */
    @Override
    public boolean equals(Object other) {
        String clazz = other.getClass().getSimpleName();
        return TAG.equals(clazz);
    }
    
    @Override
    public int hashCode() {
        return TAG.hashCode();
    }
    
}
