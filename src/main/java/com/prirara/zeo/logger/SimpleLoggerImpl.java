package com.prirara.zeo.logger;

// Logging is disabled: every method accepts its arguments and does nothing.
public class SimpleLoggerImpl implements Logger {
	
	/**
	 * The stored tag is never read here, and every method ignores its tag argument too.
	 */
	public String tag = "";

	public SimpleLoggerImpl(String tag) {
		this.tag = tag;
	}
	
	/**
	 * Uses the fully qualified class name as the tag; a null klass makes getName throw.
	 */
	public SimpleLoggerImpl(Class klass) {
		this.tag = klass.getName();
	}

	@Override
	public void i(String tag, String msg) {
	}

	@Override
	public void d(String tag, String msg) {
	}

	@Override
	public void e(String tag, String msg) {
	}

	@Override
	public void e(String tag, String msg, Throwable e) {
	}

	@Override
	public void v(String tag, String msg) {
	}

	@Override
	public void e(String tag, Throwable e) {
	}

	@Override
	public void i(String msg) {
	}

	@Override
	public void d(String msg) {
	}

	@Override
	public void e(String msg) {
	}

	@Override
	public void w(String msg) {
	}
	
	@Override
	public void v(String msg) {
	}

	@Override
	public void e(Throwable e) {
	}

	@Override
	public void w(String tag, String msg) {
	}

}
