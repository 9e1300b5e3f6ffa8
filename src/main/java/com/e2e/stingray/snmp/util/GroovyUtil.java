/*
 * Evaluates Groovy script text against an SnmpContext's binding, compiling each distinct source
 * once and caching the runner in a static map that is only ever added to. Lookups use the read
 * lock. A miss takes the write lock, checks again, then compiles and stores, so threads that miss
 * on the same source together compile it once. The cache starts with constant results for "true",
 * "false", "0" and "1", and a null source maps to a constant null. Compile and run times go to
 * stop watches tagged with the script id; any exception is logged and the result is null.
 */
package com.e2e.stingray.snmp.util;

import com.e2e.stingray.common.util.StopWatchFactory;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.SnmpFunctor;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.codehaus.groovy.control.CompilationFailedException;
import org.perf4j.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyUtil {
	private static final Logger logger = LoggerFactory.getLogger(GroovyUtil.class);
	
	public static Object evaluate(SnmpContext context, String scriptSource) {
		return evaluate(context, null, scriptSource);
	}
	
	// Cache of compiled scripts, keyed by script source
	private static final ReadWriteLock compiledScriptsLock = new ReentrantReadWriteLock();
	private static final Map<String, ScriptRunner> compiledScripts = prepareScripts();
	
	/**
	 * Holds one parsed Script shared by every caller of the same source; the null-source path
	 * exists only for StaticResultScript, which overrides run.
	 */
	private static class ScriptRunner {
		private final Script script;
		private final String scriptId; //To identify script name in metric log
		
		public ScriptRunner(String script, String scriptId) {
			if (script == null) {
				this.script = null;
			} else {
				this.script = new GroovyShell().parse(script);
			}
			this.scriptId = scriptId;
		}
		
		public Object run(Binding binding) {
			// The shared Script keeps its binding as state, so setting it and running must happen
			// under one lock, or another thread could swap the binding mid-run.
			synchronized (script) {
				script.setBinding(binding);
				StopWatch evaluationStopWatch = StopWatchFactory.createStopWatch(createScriptTag("evaluateGroovyScript", scriptId), 5000);
				try {
					return script.run();
				} finally {
					evaluationStopWatch.stop();
				}
			}
		}
	}
	
	/**
	 * Returns a fixed value without compiling or binding anything, e.g. evaluating "1" gives
	 * Integer 1 straight from the cache.
	 */
	private static class StaticResultScript extends ScriptRunner {
		private final Object value;
		
		public StaticResultScript(Object value) {
			super(null, null);
			this.value = value;
		}
		
		@Override
		public Object run(Binding binding) {
			return value;
		}
	}
	
	private static Map<String, ScriptRunner> prepareScripts() {
		// Sized for 200 entries, though entries are added without limit.
		Map<String, ScriptRunner> res = new HashMap<String, GroovyUtil.ScriptRunner>(200, 0.75f);
		
		res.put("true", new StaticResultScript(Boolean.TRUE));
		res.put("false", new StaticResultScript(Boolean.FALSE));
		res.put("0", new StaticResultScript(new Integer(0)));
		res.put("1", new StaticResultScript(new Integer(1)));
		
		return res;
	}

	public static Object evaluate(SnmpContext context, String scriptId, String scriptSource) {
		return evaluate(context, scriptId, scriptSource, 5000);
	}
	public static Object evaluate(SnmpContext context, String scriptId, String scriptSource, int timeThreshold) {
		Object o = null;
		try {
			Binding binding = context.getGroovyBinding();

			//go fast
			ScriptRunner script;
			compiledScriptsLock.readLock().lock();
			script = compiledScripts.get(scriptSource);
			compiledScriptsLock.readLock().unlock();
			
			if (script == null) {
				//script not found. Acquire write lock to compile script
				compiledScriptsLock.writeLock().lock();
				try {
					// Checked again because another thread may have compiled and stored this
					// source between the read unlock and the write lock.
					script = compiledScripts.get(scriptSource);
					if (script == null) {
						if (scriptSource == null) {
							// Replacing the null source with "null" gives the entry a key and
							// keeps the later length check from failing.
							scriptSource = "null";
							script = new StaticResultScript(null);
						} else {
							StopWatch compilationStopWatch = StopWatchFactory.createStopWatch(createScriptTag("compileGroovy", scriptId), timeThreshold);
							script = new ScriptRunner(scriptSource, scriptId);
							compilationStopWatch.stop();
						}
						compiledScripts.put(scriptSource, script);
					}
				} finally {
					compiledScriptsLock.writeLock().unlock();
				}
			}
			
			// The timeThreshold applies only to these outer compile and run watches; the inner
			// watch in ScriptRunner always uses 5000.
			StopWatch runningStopWatch = StopWatchFactory.createStopWatch(createScriptTag("runGroovy", scriptId), timeThreshold);
			o = script.run(binding);
			runningStopWatch.stop();
			
			// Sources of 200 characters or more log only their first 200 characters, with the
			// result on a separate line.
			if (scriptSource.length() < 200) {
				logger.debug("{} - Evaluating groovy script: **{}** Evaluation result: {}",
						context.getHost(), scriptSource, o);
			} else {
				logger.debug("{} - Evaluating groovy script:(snippet)\n{}...(continued)", 
						context.getHost(), scriptSource.substring(0, 200));
				logger.debug("Evaluation result: {}", o);
			}
		} catch (CompilationFailedException e) {
			logger.error("CompilationFailedException thrown when evaluating script: ", e);
		} catch (Exception e) {
			logger.error("Exception thrown when evaluating script: ", e);
		}
		return o;
	}
	
	private static String createScriptTag(String tag, String scriptId) {
		if (scriptId != null) {
			  tag += "-" + scriptId;
		}
		return tag;
	}

	/**
	 * A non-Boolean result, including the null returned after any failure, logs a warning and
	 * yields defaultValue.
	 */
	public static boolean evaluateAsBoolean(SnmpContext context, String expressionStr, boolean defaultValue) {
		Object result = evaluate(context, expressionStr);
		if (!(result instanceof Boolean)) {
			logger.warn("Expression does not evaluate to boolean value ({})", expressionStr);
			return defaultValue;
		} else {
			return (Boolean) result;
		}
	}

	public static Binding createGroovyBinding(SnmpContext context, SnmpFunctor snmpFunctor) {
		// The context itself becomes the binding's variable map, with the context and functor
		// added as "snmpContext" and "snmp".
		Binding binding = new Binding(context);
		binding.setVariable("snmpContext", context);
		binding.setVariable("snmp", snmpFunctor);
		return binding;
	}

	public static Binding createGroovyBinding(SnmpContext variables) {
		return createGroovyBinding(variables, new SnmpFunctor(variables));
	}
}
