/*
 * Defines logging with one method for debug and one for error messages.
 */
package com.zentezo.platform.log;

/** 平台日志接口 */
public interface ILogger {

	public void d(String msg);

	public void e(String msg);

}
