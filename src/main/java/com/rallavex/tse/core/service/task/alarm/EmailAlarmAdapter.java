/*
 * Bean holder for a mail sender, a sender address and a comma-separated recipient list, read by
 * concrete email alarm subclasses. The class sends nothing itself and applies no defaults or
 * checks to these values.
 */
package com.rallavex.tse.core.service.task.alarm;

import org.springframework.mail.javamail.JavaMailSender;

/**
 * 邮件告警
 */
public abstract class EmailAlarmAdapter {

    /**
     * 邮件发送器
     */
    private JavaMailSender javaMailSender;

    /**
     * 发件人
     */
    private String from;

    /**
     * 收件人，逗号分隔
     */
    private String to;

    public JavaMailSender getJavaMailSender() {
        return javaMailSender;
    }

    public void setJavaMailSender(JavaMailSender javaMailSender) {
        this.javaMailSender = javaMailSender;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
