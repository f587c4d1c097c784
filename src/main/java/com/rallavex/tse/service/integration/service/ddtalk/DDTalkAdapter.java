package com.rallavex.tse.service.integration.service.ddtalk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.service.integration.service.ddtalk.dto.Message;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Sends messages through DingTalk group robots.
 */
@Component
public class DDTalkAdapter {

    private static final Logger log = LoggerFactory.getLogger(DDTalkAdapter.class);

    @Resource
    private RestTemplate restTemplate;

    /**
     * The robot webhook, e.g. https://oapi.dingtalk.com/robot/send; required.
     */
    @Value("${ddtalk.webhook.url}")
    private String webhookUrl;

    /**
     * Posts the message to the robot of the token. A reply with a non-zero errcode is logged;
     * transport errors are thrown.
     */
    public void sendRobotMessage(String token, Message message) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> request = new HttpEntity<>(JSON.toJSONString(message), headers);
        String reply = restTemplate.postForObject(webhookUrl + "?access_token={token}", request, String.class, token);
        JSONObject replyJson = null;
        try {
            replyJson = reply == null ? null : JSON.parseObject(reply);
        } catch (JSONException e) {
            // logged below as a failed send
        }
        if (replyJson == null || replyJson.getIntValue("errcode") != 0) {
            log.error("send ddtalk robot message failed: {}", reply);
        }
    }
}
