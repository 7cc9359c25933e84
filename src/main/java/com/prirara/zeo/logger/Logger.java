/*
 * Logging contract with verbose, debug, info, warn and error levels, each with or without a tag;
 * error calls can also carry a Throwable.
 */
package com.prirara.zeo.logger;

public interface Logger {

	void i(String tag, String msg);

	void d(String tag, String msg);

	void e(String tag, String msg);

	void e(String tag, String msg, Throwable e);

	void v(String tag, String msg);

	void e(String tag, Throwable e);

	void i(String msg);

	void d(String msg);

	void e(String msg);

	void w(String msg);

	void v(String msg);

	void e(Throwable e);

	void w(String tag, String msg);

}
