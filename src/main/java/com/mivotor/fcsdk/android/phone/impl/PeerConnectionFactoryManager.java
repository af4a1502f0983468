package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;

import org.acbrtc.PeerConnectionFactory;

/**
 * This class helps get a PeerConnectionFactory and only create a single instance.
 */

public class PeerConnectionFactoryManager {

    /**
     * This lazily creates one shared factory for the process. Neither accessor is synchronized.
     */
    private static PeerConnectionFactoryManager INSTANCE = null;
    private PeerConnectionFactory factory = null;

    /**
     * Get the PeerConnectionFactory instance handled by this manager
     * @param c is the Context the PCF is being created in
     * @return PeerConnectionFactory
     */
    public PeerConnectionFactory getFactory(Context c) {
        // The Context from the first call initialises the Android globals; the Context from any
        // later call is ignored.
        if (factory == null) {
            PeerConnectionFactory.initializeAndroidGlobals(c);
            factory = new PeerConnectionFactory();
        }

        return factory ;
    }

    /**
     * Get a static instance of the Manager.
     * @return the shared PeerConnectionFactoryManager
     */
    public static PeerConnectionFactoryManager getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new PeerConnectionFactoryManager() ;
        }
        return INSTANCE ;
    }
}
