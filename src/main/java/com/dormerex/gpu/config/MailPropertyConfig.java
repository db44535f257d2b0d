package com.dormerex.gpu.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MailPropertyConfig {

    public static String EMAIL;

    @Value("${mail.sender.email}")
    public void setEmail(String email) {
        EMAIL = email;
    }
}
