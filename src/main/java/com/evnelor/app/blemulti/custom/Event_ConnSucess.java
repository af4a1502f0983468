package com.evnelor.app.blemulti.custom;

/**
 * 配对事件
 */

public class Event_ConnSucess {
}
