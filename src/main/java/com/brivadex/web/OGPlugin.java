/*
 * Routes a command by name to a public method of the concrete plugin subclass through reflection,
 * passing the command and the callback as arguments.
 */
package com.brivadex.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Description：插件基类。页面的命令名即插件的 public 方法名，方法形如 name(OGInvokeCommand, CallBackFunction)
 */
public class OGPlugin {

	/** 找到并调用名为 action 的命令方法；本插件没有这个方法时返回 false */
	boolean execute(String action, OGInvokeCommand command, CallBackFunction callback) {
		Method method;
		try {
			// getMethod finds only public methods, inherited ones included, and only with exactly
			// these two parameter types.
			method = getClass().getMethod(action, OGInvokeCommand.class, CallBackFunction.class);
		} catch (NoSuchMethodException e) {
			return false;
		}
		// 私有内部类、匿名类的 public 方法也要能调用
		method.setAccessible(true);
		try {
			// The return value is ignored; a method answers through the callback. Anything the
			// method throws is unwrapped and rethrown, so it surfaces as if called directly.
			method.invoke(this, command, callback);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

}
