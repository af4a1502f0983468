package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * Represents the spotlight command message.
 * 
 */
public final class SpotlightExpression extends AbstractExpression {
    
    /** Logging tag. */
    private static final String TAG = SpotlightExpression.class.getSimpleName();

    /** The command type represented by this message. */
    private static final int SPOTLIGHT_TYPE = 9001;
    
    /**
     * Constructor that injects the Command implementaiton necessary to actually
     * process the receipt of this message.
     * 
     * @param command
     *            Execution strategy.
     */
    public SpotlightExpression(final Command command) {
        super(command);
    }

    /**
     * Only type 9001 reaches the injected command. The result tells the caller whether this
     * expression consumed the message.
     */
    @Override
    public boolean interpret(byte[] command, AEDParticipant participant, AEDTopic topic) {
        boolean status = false;
        Message m = parseMessage(command);
        
        if (m.getType() == SPOTLIGHT_TYPE) {
            Log.i(TAG, "Recognised agent command [" + SPOTLIGHT_TYPE + "] - "
                    + "delegating to command object...");
            this.execute(command, participant, topic);
            status = true;
        }
        return status;
    }

    /**
     * Compares simple class names only, so any object whose class is named SpotlightExpression
     * counts as equal. hashCode hashes the same name to stay consistent.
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
