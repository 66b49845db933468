package com.ericsson.cms.neptune.rabbitmq.service;

/**
 * Thrown when the message queue service cannot serve a request, e.g. its connection is down.
 */
public class ServiceNotReadyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceNotReadyException(String message, Throwable cause) {
        super(message, cause);
    }
}
