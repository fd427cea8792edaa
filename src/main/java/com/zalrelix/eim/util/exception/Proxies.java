package com.zalrelix.eim.util.exception;

import com.zalrelix.eim.dev.EIMLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;

/**
 * Dynamic proxies that fan a listener call out to a list of listeners.
 */
public final class Proxies
{
	private Proxies()
	{
	}

	/**
	 * Creates a listener that forwards each call of iface to every listener in listeners, in list
	 * order, as the list is at the time of the call (use a CopyOnWriteArrayList if listeners are
	 * added while calls run). An exception of one listener is logged and the others still get the
	 * call. Calls return null, so iface methods should return void.
	 */
	public static Object create(final List listeners, final Class iface)
	{
		InvocationHandler handler = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				if (method.getDeclaringClass() == Object.class)
				{
					if (method.getName().equals("equals"))
					{
						return Boolean.valueOf(proxy == args[0]);
					}
					if (method.getName().equals("hashCode"))
					{
						return Integer.valueOf(System.identityHashCode(proxy));
					}
					return "Proxy of " + iface.getName() + " for " + listeners;
				}
				for (Iterator it = listeners.iterator(); it.hasNext();)
				{
					try
					{
						method.invoke(it.next(), args);
					}
					catch (InvocationTargetException e)
					{
						EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL, "Exception in notifying listener", e.getCause());
					}
				}
				return null;
			}
		};
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface }, handler);
	}
}
