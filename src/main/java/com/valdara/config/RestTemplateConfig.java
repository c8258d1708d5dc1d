/*
 * Supplies the application's single RestTemplate bean, built from Spring Boot's builder with fixed
 * timeouts.
 */
package com.valdara.config;

import java.time.Duration;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {

    /** Used to call the EFRIS server's usage endpoint. */
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        // A connection attempt fails after 5 seconds and a response read after 10, so a slow
        // remote server cannot stall the caller for long.
        return builder
            .setConnectTimeout(Duration.ofSeconds(5))
            .setReadTimeout(Duration.ofSeconds(10))
            .build();
    }
}
