/*
 * Abstract base that holds the settings for a DDTalk robot alarm: robot token, task types,
 * keywords, and the adapter that sends messages. Nothing here validates them. MonitorDDTalkAlarm
 * passes the token and the adapter to sendRobotMessage, so both must be set before send.
 */
package com.rallavex.tse.core.service.task.alarm;

import com.rallavex.tse.service.integration.service.ddtalk.DDTalkAdapter;

import java.util.List;

/**
 * 钉钉群机器人
 *
 */
public abstract class DDTalkAlarmAdapter {

    /**
     * token
     */
    private String ddToken;

    /**
     * 任务类型
     */
    private List<String> taskType;

    /**
     * 关键字
     */
    private List<String> keywords;

    /**
     * DD talk适配器
     */
    private DDTalkAdapter ddTalkAdapter;

    public String getDdToken() {
        return ddToken;
    }

    public void setTaskType(List<String> taskType) {
        this.taskType = taskType;
    }

    public List<String> getTaskType() {
        return taskType;
    }

    public void setDdToken(String ddToken) {
        this.ddToken = ddToken;
    }

    public DDTalkAdapter getDdTalkAdapter() {
        return ddTalkAdapter;
    }

    public void setDdTalkAdapter(DDTalkAdapter ddTalkAdapter) {
        this.ddTalkAdapter = ddTalkAdapter;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

}
