package com.rallavex.tse.core.service;

/**
 * 业务配置
 *
 */
public class ServiceMainConf {

}
