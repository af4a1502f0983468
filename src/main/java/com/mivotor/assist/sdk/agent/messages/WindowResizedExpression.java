package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * Represents the message sent when a window has been resized.
 * 
 */
public class WindowResizedExpression extends AbstractExpression {
    
    /** The message packet type defined for this command. */
    public static int WINDOW_RESIZED_TYPE = 1001;
    
    /** Logging tag. */
    private static final String TAG = WindowResizedExpression.class.getSimpleName();
    
    /**
     * Constructor that injects the Command implementaiton necessary to actually
     * process the receipt of this message.
     * 
     * @param command
     *            Execution strategy.
     */
    public WindowResizedExpression(final Command command) {
        // Only the command given here is run for type 1001 messages.
        super(command);
    }
    
    /**
     * Determines whether the incoming message bytes determine whether this
     * Expression should be executed for this message. If it is then the
     * {@link Command} implementation will be executed.
     * 
     * @param command
     *            The incoming byte array.
     * @param participant
     *            The source participant of the message.
     * @return A flag indicating whether the command was recognised and executed.
     */
    @Override
    public boolean interpret(final byte[] command, AEDParticipant participant, AEDTopic topic) {
        boolean status = false;
        Message m = parseMessage(command);
        /* Delegate to appropriate command object */
        if (m.getType() == WINDOW_RESIZED_TYPE) {
            Log.i(TAG, "Recognised agent command [" + WINDOW_RESIZED_TYPE + "] - " + "delegating to command object...");
            // The command is handed the same unparsed bytes, header included, not the Message
            // built above.
            this.execute(command, participant, topic);
            status = true;
        }
        return status;
    }
    
    /**
     * These are delegators - keep equals and hashcode to the same name.
     * That way specialist classes of Commands don't need to override them.
     */
    @Override
    public boolean equals(Object other) {
        String clazz = other.getClass().getSimpleName();
        return TAG.equals(clazz);
    }
    
    /**
     * hashCode uses the name that equals compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return TAG.hashCode();
    }
    
}
