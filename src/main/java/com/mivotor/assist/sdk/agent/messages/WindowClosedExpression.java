package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * Represents the message sent when a window has been closed.
 * 
 */
public class WindowClosedExpression extends AbstractExpression {
    
    /** The message packet type defined for this command. */
    public static int WINDOW_CLOSED_TYPE = 1004;
    
    /** Logging tag. */
    private static final String TAG = WindowClosedExpression.class.getSimpleName();
    
    /**
     * Constructor that injects the Command implementaiton necessary to actually
     * process the receipt of this message.
     * 
     * @param command
     *            Execution strategy.
     */
    public WindowClosedExpression(final Command command) {
        // The command given here runs for every type 1004 message this expression recognises.
        super(command);
    }

    /**
     * Type 1004 is passed to the injected command with the original unparsed bytes. Any other type
     * returns false with no side effects.
     */
    @Override
    public boolean interpret(byte[] command, AEDParticipant participant, AEDTopic topic) {
        boolean status = false;
        Message m = parseMessage(command);
        
        /* Delegate to appropriate command object */
        if (m.getType() == WINDOW_CLOSED_TYPE) {
            Log.i(TAG, "Recognised agent command [" + WINDOW_CLOSED_TYPE + "] - " + "delegating to command object...");
            this.execute(command, participant, topic);
            status = true;
        }
        return status;
    }

    /**
     * These are delegators - keep equals and hashcode to the same name. That way
     * specialist classes of Commands don't need to override them.
     */
    @Override
    public boolean equals(Object other) {
        String clazz = other.getClass().getSimpleName();
        return TAG.equals(clazz);
    }

    /**
     * Hashes the same simple name that equals compares, so equal instances share a hash code.
     */
    @Override
    public int hashCode() {
        return TAG.hashCode();
    }
}
