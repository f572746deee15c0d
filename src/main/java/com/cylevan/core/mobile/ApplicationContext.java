package com.cylevan.core.mobile;

import java.util.Hashtable;

/**
 * The central class to obtain the 'correct' implementation of an interface for a current platform
 * at runtime.<br> <br>
 * The implementations of the interfaces must be registered to this class to
 * be able to obtain them at runtime.<br><br>
 * Sample usage to register an interface to be obtained as singleton:<br>
 * <pre>
 * {@code	ApplicationContext ctx = ApplicationContext.getinstance();
 *	ctx.register(IHTTPService.class, HTTPServiceJ2ME.class, true ); 
 * }}
 * </pre>
 * Sample usage to register an interface to be obtained as non singleton:<br>
 * <pre> 
 * {@code	ApplicationContext ctx = ApplicationContext.getinstance();
 *	ctx.register(ISocket.class, SocketJ2ME.class ); 
 * } 
 * </pre> 
 * A registered interface can be obtained by calling ApplicationContext.getService()<br>
 * Example:<br>
 * <pre> 
 * {@code	ISocket socket = (ISocket) ApplicationContext.getinstance().getService(ISocket.class); }
 * </pre>
 * Registered service implementation classes always have to provide a public default constructor (without
 * parameters).
 */
public class ApplicationContext {

	/**
	 * Created lazily by getinstance() and shared by every caller.
	 */
	private static volatile ApplicationContext instance = null;
	
	/**
	 * Maps each registered interface Class to its implementation Class.
	 */
	private Hashtable registeredImpl = null;

	/**
	 * Maps each registered interface Class to the Boolean passed to register().
	 */
	private Hashtable implIsSingleton = null;

	/**
	 * Holds the cached instance of each singleton registration.
	 */
	private Hashtable singleImplInstance = null;

	/**
	 * Private constructor to prevent calling this class by other classes then this class.
	 */
	private ApplicationContext() {
		registeredImpl = new Hashtable();
		implIsSingleton = new Hashtable();
		singleImplInstance = new Hashtable();
	}
	
	/**
	 * Initialize an new ApplicationContext instance to provide functionality.<br>
	 */
	private static synchronized void initContext() {
		if (instance == null) {
			instance = new ApplicationContext();
		}
	}
		
	/**
	 * Returns the singleton instance of ApplicationContext<br>
	 * @return the instance of ApplicationContext
	 */
	public static ApplicationContext getinstance(){
		// The unlocked check avoids taking the class lock on every call. initContext() checks
		// again under the lock, so only one instance is ever created.
		if (instance == null){
			initContext();
		}
		return instance;
	}

	/**
	 * Returns the service instance for the provided type <code>requestedType</code>.<br> 
	 * @param requestedType requestedInterface a Class object representing the class of the requested interface.
	 * @return an Implementation of the requested interface
	 */
	public synchronized Object getService(Class requestedType) {
		Object instance = null;

		// A missing or null flag counts as non-singleton, so such services get a new instance on
		// every call.
		if (Boolean.TRUE.equals(implIsSingleton.get(requestedType))) {
			instance = singleImplInstance.get(requestedType);
			// The first request creates and caches the instance. register() never clears this
			// cache, so an instance already created keeps being returned even after
			// re-registration.
			if (instance == null) {
				instance = createInstance(requestedType);
				singleImplInstance.put(requestedType, instance);
			}
		} else {
			instance = createInstance(requestedType);
		}
		return instance;
	}

	/**
	 * Registers an Implementation class for a requested interface class.<br>
	 *
	 * @param registeredType
	 *            a Class object representing the requested interface.
	 * @param clazzImpl
	 *            a Class object representing the implementation of the
	 *            registered interface.
	 * @param isSingleton
	 *            defines if the registered interface is singleton.
	 */
	public synchronized void register(Class registeredType, Class clazzImpl, Boolean isSingleton) {
		// Registering the same interface again replaces the previous implementation and flag.
		registeredImpl.put(registeredType, clazzImpl);
		implIsSingleton.put(registeredType, isSingleton);
	}
	
	/**
	 * Registers an Implementation class for a requested interface class as NONE singleton.<br>
	 *
	 * @param registeredType
	 *            a Class object representing the requested interface.
	 * @param clazzImpl
	 *            a Class object representing the implementation of the
	 *            registered interface.
	 */
	public synchronized void register(Class registeredType, Class clazzImpl) {
		this.register(registeredType, clazzImpl, Boolean.FALSE);
	}

	
	/**
	 * Fails with a RuntimeException for a null type or an unregistered type. It also fails when
	 * the implementation cannot be instantiated, for example because it is abstract or has no
	 * accessible no-argument constructor.
	 */
	private Object createInstance(Class requestedType) throws RuntimeException{
		if (requestedType == null)
			throw new RuntimeException("Type cannot be NULL.");
			
		Class implClazz = (Class) registeredImpl.get(requestedType);
		if (implClazz == null)
			throw new RuntimeException("No implementation for " + requestedType + "registered.");

		try {
			return implClazz.newInstance();
		} catch (InstantiationException ex) {
			throw new RuntimeException("No implementation available for "
					+ requestedType + ". " + ex.toString());
		} catch (IllegalAccessException ex) {
			throw new RuntimeException("No implementation available for "
					+ requestedType + ". " + ex.toString());
		}
		
	}
}
