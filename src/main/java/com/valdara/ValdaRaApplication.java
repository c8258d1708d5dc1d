/*
 * Boots the Spring application; component scanning and auto-configuration start from this package.
 */
package com.valdara;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ValdaRaApplication {
    public static void main(String[] args) {
        SpringApplication.run(ValdaRaApplication.class, args);
    }
}
