/*
 * Sends a markdown robot alert about a failed task execution through the DD talk adapter, after
 * two filters taken from the adapter's configuration. First, the task's type must be in the
 * configured type list when that list is non-empty. Second, the error message must contain a
 * configured keyword when keywords are set. The text carries the task id, GUID, instance id,
 * result, error message, current time and local IP, and it is posted with the adapter's token.
 */
package com.rallavex.tse.core.service.task.alarm;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.IpUtils;
import com.rallavex.tse.service.integration.service.ddtalk.dto.MarkdownBody;
import com.rallavex.tse.service.integration.service.ddtalk.dto.Message;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

/**
 *
 * @Description: task execute failure ding talk alarm
 */
public class TaskDDTalkAlarm extends DDTalkAlarmAdapter implements TaskAlarm {

    public TaskDDTalkAlarm() {

    }

    @Override
    public void send(TaskExecutionContext tec, ExecutionResult result) {
        List<String> taskType = getTaskType();
        // An empty or absent type list means there is no type filter; otherwise a task of an
        // unlisted type produces no alarm.
        if (CollectionUtils.isNotEmpty(taskType)) {
            if (!taskType.contains(tec.getTaskType())) {
                return;
            }
        }

        if (!isMatchKeywords(result)) {
            return;
        }
        Message message = new Message();
        message.setMsgtype("markdown");
        MarkdownBody markdownBody = new MarkdownBody();
        markdownBody.setTitle("Tse 任务失败告警");

        StringBuilder text = new StringBuilder();
        text.append("## 任务失败告警: ").append(tec.getTaskId()).append(" \n")
                .append("#### 任务GUID：").append(tec.getTask().getGuid()).append("\n")
                .append("#### 任务实例Id：").append(tec.getTaskInstance().getId()).append("\n")
                .append("#### 任务执行结果: ").append(result.getResult()).append("\n ")
                .append("#### 异常信息: ").append(result.getErrorMsg()).append("\n ")
                .append(" > 时间: ").append(LocalDateTime.now()).append("\n , ")
                .append(" > IP:   ").append(IpUtils.getLocalAddress());
        markdownBody.setText(text.toString());
        message.setMarkdown(markdownBody);
        getDdTalkAdapter().sendRobotMessage(getDdToken(), message);
    }

    /**
     * With no keywords every result matches. With keywords, a null error message never matches,
     * and a single substring hit is enough: keywords [timeout, OOM] match "read timeout".
     */
    private boolean isMatchKeywords(ExecutionResult result) {
        if (CollectionUtils.isEmpty(getKeywords())) { return true; }
        if (Objects.isNull(result.getErrorMsg())) { return false; }

        for (String keyword : getKeywords()) {
            if (result.getErrorMsg().contains(keyword)) { return true; }
        }
        return false;
    }
}
