/*
 * Joins the outgoing frame contract with reply parsing, for commands whose reply is read back into
 * the same object.
 */
package com.evnelor.app.blemulti.data.interfaces;

public interface B1_BB extends B1, BB {
}
