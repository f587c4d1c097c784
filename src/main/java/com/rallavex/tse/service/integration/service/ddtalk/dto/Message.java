package com.rallavex.tse.service.integration.service.ddtalk.dto;

import lombok.Data;

/**
 * A DingTalk robot message.
 */
@Data
public class Message {

    /**
     * The message type, e.g. "markdown".
     */
    private String msgtype;

    private MarkdownBody markdown;
}
