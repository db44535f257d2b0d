/*
 * Publishes the configured sender address through a static field and defines the thread pool used
 * to send mail in the background. @EnableAsync turns on Spring's handling of @Async methods.
 */
package com.dormerex.gpu.config;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class MailPropertyConfig {

    public static String EMAIL;

    /**
     * Spring calls this setter when it creates the bean, so EMAIL is null until then.
     */
    @Value("${mail.sender.email}")
    public void setEmail(String email) {
        EMAIL = email;
    }

    @Bean(name = "emailTaskExecutor")
    public Executor emailTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // With the default unbounded queue, no more than two mail tasks run at once and the rest
        // wait their turn.
        executor.setCorePoolSize(2);
        executor.setThreadNamePrefix("email-");
        executor.initialize();
        return executor;
    }
}
