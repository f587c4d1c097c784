/*
 * Integration tests for the monitor and task-failure alarms. A Python process on port 18091 takes
 * DingTalk robot posts and lists them at /messages, and a GreenMail SMTP server catches mail. Each
 * test writes its alarm settings into a top-priority property source named "alarm-test" and posts
 * to the actuator refresh endpoint so the settings are bound again. After each test that source is
 * removed and refreshed away. A worker is started before every test so that published tasks can
 * run.
 */
package com.rallavex.tse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.tse.core.model.TaskModel;
import com.rallavex.tse.core.service.monitor.Monitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Monitor and task failure alarms, to the DingTalk stand-in and GreenMail, reconfigured by refresh. */
class AlarmTest extends TseTestBase {

    /**
     * Authentication is disabled so the alarm mailer can send without valid credentials.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    /**
     * Filled once in startDdTalk and used for every refresh post.
     */
    private static final HttpHeaders JSON_HEADERS = new HttpHeaders();

    private static Process ddTalk;
    @Resource
    private ConfigurableEnvironment environment;
    @Resource
    private RestTemplate restTemplate;

    @BeforeAll
    static void startDdTalk() throws Exception {
        JSON_HEADERS.setContentType(MediaType.APPLICATION_JSON);
        // The port must match the one messagesTo reads from. inheritIO sends the script's output
        // to the test log.
        ddTalk = new ProcessBuilder("python3", "stubs/ddtalk/ddtalk.py", "--port", "18091").inheritIO().start();
    }

    @AfterAll
    static void stopDdTalk() {
        ddTalk.destroy();
    }

    @BeforeEach
    void worker() throws Exception {
        startWorker();
    }

    @AfterEach
    void restoreSettings() {
        // Removing the source and refreshing restores the settings from the files, so the next
        // test does not inherit this test's alarms.
        environment.getPropertySources().remove("alarm-test");
        refresh();
    }

    @Test
    void busyMonitorAlarmsOncePerIntervalAndRefreshEndsIt() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        // A negative threshold that any CPU load is above makes the monitor report busy at once.
        settings.put("monitor.threshold.avgCpuLoad", -1);
        // Two alarm entries: index 0 posts to the robot token, index 1 mails the address.
        settings.put("alarm.monitor.alarms[0].type", "dd_talk");
        settings.put("alarm.monitor.alarms[0].target", "monitor-token");
        settings.put("alarm.monitor.alarms[1].type", "email");
        settings.put("alarm.monitor.alarms[1].target", "ops@localhost");
        configure(settings);

        await(Monitor::isBusy, 10000);
        List<JSONObject> sent = await(() -> messagesTo("monitor-token", 1), 10000);
        assertTrue(sent.get(0).getJSONObject("markdown").getString("text").contains("CPU"));
        MimeMessage mail = await(() -> greenMail.getReceivedMessages().length == 1 ? greenMail.getReceivedMessages()[0] : null, 10000);
        assertEquals("ops@localhost", mail.getAllRecipients()[0].toString());
        // Five seconds on there is still one message of each kind, because the default
        // intervalSecond of 600 puts the next resource alarm far off.
        Thread.sleep(5000);
        assertEquals(1, messagesTo("monitor-token", null).size());
        assertEquals(1, greenMail.getReceivedMessages().length);

        environment.getPropertySources().remove("alarm-test");
        // Dropping the threshold override brings the monitor back to running.
        refresh();
        await(Monitor::isRunning, 10000);
        // a thread that waits for the run state once it is there goes on at once
        Thread waiter = new Thread(Monitor::threadWait);
        // As a daemon, a waiter that never returns cannot keep the test JVM alive.
        waiter.setDaemon(true);
        waiter.start();
        await(() -> !waiter.isAlive(), 10000);
    }

    @Test
    void failedTaskAlarmsItsTargetUnlessFilteredOut() throws Exception {
        String tenant = unique("tenant-");
        configure(taskAlarm("token-a", "SHELL"));
        // The first alarm only takes SHELL tasks with "boom" or "bang" in the error, so this
        // failure sends one message to token-a.
        fail(tenant, "boom");
        await(() -> messagesTo("token-a", 1), 10000);
        // "quiet" matches neither keyword, so it sends nothing; the count of one below proves
        // this.
        fail(tenant, "quiet");
        configure(taskAlarm("token-b", "OTHER"));
        // The new alarm wants task type OTHER, so a SHELL failure reaches neither token. token-a
        // is no longer configured either.
        fail(tenant, "boom");
        // A fixed pause gives any wrongly sent alarm time to arrive before the counts are checked.
        Thread.sleep(2000);
        assertEquals(1, messagesTo("token-a", null).size());
        assertEquals(0, messagesTo("token-b", null).size());

        configure(taskAlarm("token-b", "SHELL"));
        // With the type set back to SHELL, the same failure reaches token-b, and its text carries
        // the error.
        fail(tenant, "boom");
        assertTrue(await(() -> messagesTo("token-b", 1), 10000).get(0).getJSONObject("markdown").getString("text").contains("boom"));
    }

    /**
     * A single task alarm entry, so each configure call fully replaces the previous target and
     * type.
     */
    private static Map<String, Object> taskAlarm(String target, String taskType) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("alarm.task.alarms[0].type", "dd_talk");
        settings.put("alarm.task.alarms[0].target", target);
        settings.put("alarm.task.alarms[0].taskType", taskType);
        settings.put("alarm.task.alarms[0].keywords", "boom,bang");
        return settings;
    }

    /** Runs a task that fails with the error, and waits until its run has ended and been heard. */
    private void fail(String tenant, String error) throws Exception {
        // The script writes the error to stderr and exits 1, so the run fails with that text.
        TaskModel task = saveShellTask(tenant, unique("fail-"), "echo " + error + " >&2; exit 1", Map.of());
        publish(task.getId());
        // Polls the task's first listed run for up to 15 seconds until its status is FAILED.
        await(() -> {
            TaskInstance run = starmapScheduler.getServiceFactory().getTaskInstanceService().pageByQuery(
                    new com.rallavex.starmap.common.entity.Page<>(), byTask(task.getId())).getRecords().stream().findFirst().orElse(null);
            return run != null && Objects.equals(run.getStatus(), TaskStatus.FAILED.getValue());
        }, 15000);
        // A short extra pause after the FAILED status before the caller checks messages.
        Thread.sleep(500);
    }

    private static com.rallavex.starmap.service.model.query.TaskInstanceQuery byTask(Long taskId) {
        com.rallavex.starmap.service.model.query.TaskInstanceQuery query = new com.rallavex.starmap.service.model.query.TaskInstanceQuery();
        query.setTaskId(taskId);
        return query;
    }

    private void configure(Map<String, Object> settings) {
        // Removing before adding replaces the previous map as a whole instead of merging with it,
        // and addFirst gives it precedence over every other source.
        environment.getPropertySources().remove("alarm-test");
        environment.getPropertySources().addFirst(new MapPropertySource("alarm-test", settings));
        refresh();
    }

    /** As a user would: the refresh endpoint. */
    private void refresh() {
        // The port comes from the running server's server.port property, and the body is an empty
        // JSON object.
        restTemplate.postForObject("http://127.0.0.1:" + environment.getProperty("server.port") + "/actuator/refresh", new HttpEntity<>("{}", JSON_HEADERS), String.class);
    }

    /** The messages the DingTalk stand-in received for the token; null when fewer than the count given. */
    private List<JSONObject> messagesTo(String token, Integer atLeast) {
        // Every recorded message is fetched, then reduced to the ones sent with this token.
        List<JSONObject> messages = JSON.parseArray(restTemplate.getForObject("http://127.0.0.1:18091/messages", String.class), JSONObject.class);
        messages.removeIf(message -> !token.equals(message.getString("token")));
        // Each entry is replaced by its "message" field, which holds the robot message body.
        messages.replaceAll(message -> message.getJSONObject("message"));
        // The null lets the caller poll with await until enough messages have arrived.
        return atLeast == null || messages.size() >= atLeast ? messages : null;
    }
}
