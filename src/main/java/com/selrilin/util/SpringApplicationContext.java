package com.selrilin.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Gives beans of the client-side Spring context, which is read once, on first use, from the
 * classpath file qes-client.xml (src/main/resources).
 */
public class SpringApplicationContext {

	public static final String CONTEXT_FILE = "qes-client.xml";

	private static ApplicationContext context;

	/**
	 * Synchronized so the context is built only once; if building it throws, the next call tries
	 * again.
	 */
	public static synchronized Object getBean(String name) {
		if (context == null) {
			context = new ClassPathXmlApplicationContext(CONTEXT_FILE);
		}
		return context.getBean(name);
	}
}
