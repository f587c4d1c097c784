package com.rallavex.tse.service.integration.service.ddtalk.dto;

import lombok.Data;

/**
 * The markdown part of a robot message.
 */
@Data
public class MarkdownBody {

    private String title;

    private String text;
}
