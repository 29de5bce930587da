/*
 * Stand-in for the Facebook Android SDK 3.x, which is served only as an Android archive and whose
 * sign-in and Graph calls need Facebook's servers. Only the members this app calls exist. Sign-in
 * opens a session at once for a stand-in user; Graph requests are answered by GraphStore, a small
 * in-memory stand-in of the Graph calls the app makes.
 */
package com.facebook.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * A Graph object: a map of properties, seen through interfaces whose getters read the property of
 * the getter's name (getFirstName reads "first_name").
 */
public interface GraphObject {
	Object getProperty(String name);

	void setProperty(String name, Object value);

	<T extends GraphObject> T cast(Class<T> graphObjectClass);

	Map<String, Object> asMap();

	final class Factory {
		private Factory() {
		}

		@SuppressWarnings("unchecked")
		public static <T extends GraphObject> T create(final Map<String, Object> map, Class<T> graphObjectClass) {
			InvocationHandler handler = new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					String name = method.getName();
					if (name.equals("getProperty"))
						return map.get((String) args[0]);
					if (name.equals("setProperty"))
						return map.put((String) args[0], args[1]);
					if (name.equals("cast"))
						return create(map, (Class<GraphObject>) args[0]);
					if (name.equals("asMap"))
						return map;
					if (name.equals("equals"))
						return proxy == args[0];
					if (name.equals("hashCode"))
						return System.identityHashCode(proxy);
					if (name.equals("toString"))
						return "GraphObject" + map;
					// Setters such as setName return null and store nothing in this stub; the
					// SDK's proxy stores their value.
					if (name.startsWith("get"))
						return map.get(propertyName(name.substring(3)));
					return null;
				}
			};
			return (T) Proxy.newProxyInstance(graphObjectClass.getClassLoader(), new Class<?>[] { graphObjectClass }, handler);
		}

		private static String propertyName(String getterName) {
			return getterName.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
		}
	}
}
