/*
 * Carries one command for BleDevice's queue: the bytes to write, the handler that gets the reply
 * or error, and two timeouts. Builder collects the handler and optional timeouts, build rejects a
 * null handler, and the constructor reads the bytes from the handler's cmd once, at build time.
 */
package com.evnelor.app.blemulti;

import com.evnelor.app.blemulti.handler.base.BaseHandler;

/**
 * 这是一个蓝牙工作
 */
public class BleJob {
    byte[] commandBytes;
    BaseHandler handler;
    //command 接收超时 和发送超时 可以不同
    int writeTimeout;
    int responseTimeout;

    BleJob(Builder builder) {
        commandBytes = builder.baseHandler.cmd.toBytes();
        handler = builder.baseHandler;
        writeTimeout = builder.writeTimeout;
        responseTimeout = builder.responseTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    //可选配置：

    public static final class Builder {
        /**
         * writeTimeout bounds the wait after a write before the retry or error. responseTimeout
         * restarts with each received chunk, so the reply is handed over 200 after the last chunk,
         * in the same units.
         */
        int writeTimeout = 2500;       //随便弄个2.5秒
        int responseTimeout = 200;
        BaseHandler baseHandler;

        public Builder handler(BaseHandler baseHandler) {
            this.baseHandler = baseHandler;
            return this;
        }

        public Builder timeoutWrite(int timeout_write) {
            this.writeTimeout = timeout_write;
            return this;
        }

        public Builder timeout_response(int timeout_response) {
            this.responseTimeout = timeout_response;
            return this;
        }

        public BleJob build() {
            if (baseHandler == null) {
                throw new NullPointerException("handler must not be null!");
            }
            return new BleJob(this);
        }
    }
}
