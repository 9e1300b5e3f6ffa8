package com.e2e.stingray.snmp.script;

import com.e2e.stingray.common.util.ConstructorUtils;
import com.e2e.stingray.common.util.RateCalculator;
import com.e2e.stingray.common.util.StatisticsMap;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

import java.util.Map;

import org.apache.commons.math.util.MathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryContextFunctor {

	private SnmpContext discoveryContext;
	private volatile StatisticsMap statsMap;
	/**
	 * Static, so series names are shared across every instance; unrelated series need distinct
	 * names.
	 */
	private static RateCalculator rateCalculator = new RateCalculator();
	private static final Logger logger = LoggerFactory.getLogger(DiscoveryContextFunctor.class);
	private static final int DATA_SETS_WINDOW_SIZE = 5;
	
	public DiscoveryContextFunctor(SnmpContext discoveryContext) {
		this.discoveryContext = discoveryContext;		
	}
	
	public Object value(String name) {
		return discoveryContext.get(name);
	}

	public String getAsString(String name) {
		Object object = value(name);
		// Only logs. A missing name and a name mapped to null both return null, and a missing name
		// logs both warnings.
		if (!discoveryContext.containsKey(name)) {
			logger.warn("Context has no variable named {}: returning null", name);
		}
		if (object != null) {
			return object.toString();
		}
		logger.warn("Variable {} in context maps to null", name);
		return null;
	}
	
	/**
	 * Returns a value for the variable name specified from a map.
	 * The value for the varName is a key within a collection (map).
	 * 
	 * @return mapped value or original value if no mapping is found.
	 */
	public Object mapVarStr(String varName, Map<Object,Object> varValueToMapToValueMap) {
		String varAsString = getAsString(varName);
		if (varAsString == null) {
			return null;
		}

		// Keys are compared with the variable's string form, so a non-String key such as Integer 1
		// never matches "1".
		for (Object key : varValueToMapToValueMap.keySet()) {
			if ((key != null) && key.equals(varAsString)) {
				return varValueToMapToValueMap.get(key);
			}
		}
		logger.warn("No mapping found.. returning original variable");
		// The fallback is the string form, not the original object.
		return varAsString;
	}
	
	public static Object newInstance(String className, Object[] args) {
		return ConstructorUtils.newInstance(className, args);
	}

	public double round(double x, int decimalPlaces) {
		return MathUtils.round(x, decimalPlaces);
	}

	/**
	 * The cast applies before the division. For m=7.4, multiple=5: (int)9.9=9, 9/5=1, result 5.
	 * Truncation is toward zero, so m=-7 gives 0. A multiple of 0 throws ArithmeticException.
	 */
	public static int mround(double m, int multiple) {
		int roundedQuotient =  (int) (m + multiple * 0.5) / multiple;
		return roundedQuotient * multiple;
	}
	
	
	public Double mean(String key, Double nextValue) {
		// A null value is not recorded.
		if (nextValue == null) {
			return null;
		}
		//lazy init the map only if needed
		if (statsMap == null) {
			synchronized (this) {
				if (statsMap == null) {
					statsMap = new StatisticsMap(DATA_SETS_WINDOW_SIZE);
				}
			}
		}
		statsMap.addValue(key, nextValue);
		return statsMap.getMean(key);
	}

	/**
	 * Returns the rate of change of the given series.
	 */
	public static Double rate(String seriesName, double nextValue, long currentTimeInMillis) {
		return rateCalculator.getRate(seriesName, nextValue, currentTimeInMillis);
	}

	/**
	 * Returns the diff of the given series.
	 */
	public static Double diff(String seriesName, double nextValue, long currentTimeInMillis) {
		return rateCalculator.getDiff(seriesName, nextValue, currentTimeInMillis);
	}
	
	/**
	 * Mainly used to check if these metrics are infinite/NaN..
	 * @return returns null if the computed value is NaN, Infinite or null
	 */
	public static Double validateMetric(Double value) {
		if ((value == null) || (value.isNaN()) || (value.isInfinite())) {
			return null;
		}
		return value;
	}
}
