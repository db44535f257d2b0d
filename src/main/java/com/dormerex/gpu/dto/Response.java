/*
 * JSON envelope used by every endpoint: a message plus an optional data payload, which the tests
 * read as $.message and $.data. Both factory methods wrap the envelope in a ResponseEntity with
 * the given status, and the two-argument form leaves data null.
 */
package com.dormerex.gpu.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class Response {
    private String message;
    private Object data;

    public static ResponseEntity<Response> generateRestResponse(String message, Object data, HttpStatus status) {
        return new ResponseEntity<>(new Response(message, data), status);
    }

    public static ResponseEntity<Response> generateRestResponse(String message, HttpStatus status) {
        return generateRestResponse(message, null, status);
    }
}
