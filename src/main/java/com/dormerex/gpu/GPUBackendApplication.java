/*
 * Starts the Spring Boot application from main with an embedded server, or through configure when
 * deployed as a WAR to a servlet container. Scheduling is switched on, so @Scheduled methods run.
 */
package com.dormerex.gpu;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class GPUBackendApplication extends SpringBootServletInitializer {

    public static void main(String[] args) {
        SpringApplication.run(GPUBackendApplication.class, args);
    }

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        // Points the container-driven startup at this same class, so both launch paths load the
        // same configuration.
        return builder.sources(GPUBackendApplication.class);
    }

}
