/*
 * Builds the one security filter chain: paths under /api and /internal and the error page are open
 * to anyone, and every other request needs a signed-in user, who signs in at /login and returns
 * there after logging out.
 */
package com.valdara.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Admin pages need the signed-in admin (spring.security.user.*); the endpoints that other
 * programs call, /api/** and /internal/**, are open.
 */
@Configuration
public class SecurityConfig {

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // Rules are checked in the order given and the first match wins, so the open paths must
        // stay ahead of anyRequest.
        http.authorizeHttpRequests(auth -> auth
                .antMatchers("/api/**", "/internal/**", "/error").permitAll()
                .anyRequest().authenticated())
            .formLogin(form -> form.loginPage("/login").permitAll())
            .logout(logout -> logout.logoutSuccessUrl("/login?logout").permitAll());
        return http.build();
    }
}
