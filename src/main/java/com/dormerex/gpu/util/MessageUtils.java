/*
 * Resolves localized message text for static callers. Spring injects the message source and the
 * current request into static fields through the setters, so message() works only after this bean
 * has been created.
 */
package com.dormerex.gpu.util;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service
public class MessageUtils {

    private static MessageSource messageSource;
    private static HttpServletRequest request;

    @Autowired
    public void setMessageSource(MessageSource messageSource) {
        MessageUtils.messageSource = messageSource;
    }

    @Autowired
    public void setRequest(HttpServletRequest request){
        MessageUtils.request = request;
    }

    // Resolves the message in the locale chosen by the "lang-type" header, English by default
    public static String message(String code){
        Locale locale = Locale.ENGLISH;
        String lang = request.getHeader("lang-type");
        // The match is exact and case-sensitive, so "FR" or "fr-CA" stays English.
        if(lang != null && lang.equals("fr")) locale = Locale.FRENCH;
        if(lang != null && lang.equals("es")) locale = new Locale("es", "ES");
        // A code with no entry in the message source makes getMessage throw rather than return
        // null.
        return messageSource.getMessage(code, null, locale);
    }

}
