/*
 * Spring component whose InitializingBean callback, run after injection, executes no statements.
 */
package com.rallavex.tse.core.service.task.interceptor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class InterceptorFactory implements InitializingBean {

    @Override
    public void afterPropertiesSet() throws Exception {

    }
}
