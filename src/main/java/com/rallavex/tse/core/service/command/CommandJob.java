package com.rallavex.tse.core.service.command;

/**
 * @description 命令任务
 */
public class CommandJob {
}
