package com.zalrelix.eim.util.exception;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Listener fan-out: one object of a listener interface that passes each call on to every
 * listener the list holds at the time of the call.
 */
public final class Proxies
{
    private Proxies()
    {
    }

    public static Object create(final List listeners, final Class type)
    {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                if (method.getDeclaringClass() == Object.class)
                {
                    if (method.getName().equals("equals")) return proxy == args[0];
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    return "Proxies[" + type.getName() + "]";
                }
                for (Object listener : listeners.toArray())
                {
                    try
                    {
                        method.invoke(listener, args);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw e.getCause();
                    }
                }
                return null;
            }
        });
    }
}
