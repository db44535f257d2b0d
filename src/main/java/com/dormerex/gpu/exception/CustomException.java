/*
 * Checked exception that carries the HTTP status to answer with, along with its message.
 */
package com.dormerex.gpu.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
public class CustomException extends Exception {
    private final HttpStatus status;
    private Object data;

    public CustomException(String message, HttpStatus status) {
        super(message);
        this.status = status;
    }
}
