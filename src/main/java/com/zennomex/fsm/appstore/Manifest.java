/*
 * Holds the app's custom JPUSH_MESSAGE permission name as a string constant.
 */
package com.zennomex.fsm.appstore;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.zennomex.fsm.appstore.permission.JPUSH_MESSAGE";
  }
}
