/*
 * Turns exceptions escaping controllers into HTTP replies. Most handlers wrap a message and a
 * status in the Response body built by Response.generateRestResponse, reading message text from
 * the injected MessageSource with the US locale. Spring picks the handler whose declared type is
 * closest to the thrown one, so the Exception catch-all runs only when no more specific handler
 * matches. Access-denied is handled differently: it writes a 403 through the servlet error path
 * instead of returning a body.
 */
package com.dormerex.gpu.exception;

import com.dormerex.gpu.dto.Response;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
@ResponseBody
public class ExceptionHandlerAdvice extends DefaultErrorAttributes {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionHandlerAdvice.class);

    @Autowired
    private MessageSource messageSource;

    /**
     * A CustomException already carries its message, payload and status, so they are passed
     * straight through.
     */
    @ExceptionHandler(CustomException.class)
    public ResponseEntity<Response> handleException(HttpServletResponse response, CustomException exp) {
        return Response.generateRestResponse(exp.getMessage(), exp.getData(), exp.getStatus());
    }

    @ExceptionHandler({AccessDeniedException.class})
    public void handleAccessDeniedException(HttpServletResponse res) throws IOException {
        // sendError hands the 403 to the container's error handling, so this reply's body is not a
        // Response object.
        res.sendError(HttpStatus.FORBIDDEN.value(), messageSource.getMessage("Access.denied.error", null, Locale.US));
    }

    @ExceptionHandler({MethodArgumentNotValidException.class, BindException.class})
    public ResponseEntity<Response> handleValidationException(Exception ex) {
        // Joins the default message of every field error with newlines and adds none after the
        // last one. For example, the errors "name required" and "email invalid" give "name
        // required\nemail invalid". Only field errors are read, so a failure that has only
        // object-level errors yields an empty message.
        StringBuilder errorMessage = new StringBuilder();

        if (ex instanceof MethodArgumentNotValidException validationEx) {
            List<FieldError> fieldErrors = validationEx.getBindingResult().getFieldErrors();
            for (int i = 0; i < fieldErrors.size(); i++) {
                errorMessage.append(fieldErrors.get(i).getDefaultMessage());
                if (i < fieldErrors.size() - 1) {
                    errorMessage.append("\n");
                }
            }
        } else if (ex instanceof BindException bindException) {
            List<FieldError> fieldErrors = bindException.getBindingResult().getFieldErrors();
            for (int i = 0; i < fieldErrors.size(); i++) {
                errorMessage.append(fieldErrors.get(i).getDefaultMessage());
                if (i < fieldErrors.size() - 1) {
                    errorMessage.append("\n");
                }
            }
        }

        return Response.generateRestResponse(errorMessage.toString(), HttpStatus.BAD_REQUEST);
    }

    /**
     * Disabled accounts and expired credentials share one message key and status 401.
     */
    @ExceptionHandler({DisabledException.class, CredentialsExpiredException.class})
    public ResponseEntity<Response> handleCredentialsExpiredException(Exception ex) {
        return Response.generateRestResponse(messageSource.getMessage("Verified.error.report.us.error", null, Locale.US), HttpStatus.UNAUTHORIZED);
    }

    @ExceptionHandler(BadCredentialsException.class)
    public ResponseEntity<Response> handleBadCredentialsException(BadCredentialsException ex) {
        return Response.generateRestResponse(messageSource.getMessage("invalid.email.password", null, Locale.US), HttpStatus.UNAUTHORIZED);
    }

    /**
     * Expired and locked accounts share one message key and status 401.
     */
    @ExceptionHandler({AccountExpiredException.class, LockedException.class})
    public ResponseEntity<Response> handleAccountExpiredException(Exception ex) {
        return Response.generateRestResponse(messageSource.getMessage("Deactivated.error.report.us.error", null, Locale.US), HttpStatus.UNAUTHORIZED);
    }

    /**
     * The exception's localized message is logged without a stack trace and sent back in the body
     * with status 500.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Response> handleGeneralException(Exception ex) {
        LOGGER.error(ex.getLocalizedMessage());
        return Response.generateRestResponse(ex.getLocalizedMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
