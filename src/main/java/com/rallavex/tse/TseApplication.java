/*
 * Boots the Spring application, scanning components under com.rallavex and registering the MyBatis
 * mapper interfaces of the dao package.
 */
package com.rallavex.tse;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the task scheduling engine.
 */
@SpringBootApplication(scanBasePackages = "com.rallavex")
@MapperScan("com.rallavex.tse.common.dao")
public class TseApplication {

    public static void main(String[] args) {
        // Passes the command-line arguments on, so properties can be set from them.
        SpringApplication.run(TseApplication.class, args);
    }
}
