/*
 * Creates an object from a class name and constructor arguments by reflection.
 */
package com.e2e.stingray.common.util;

public class ConstructorUtils {

    /**
     * Creates an instance of the named class with the constructor matching the arguments.
     */
    public static Object newInstance(String className, Object[] args) {
        try {
            // Commons Lang picks a constructor compatible with the argument types. A missing
            // class, a missing constructor or a throwing constructor all become
            // IllegalArgumentException, with the cause kept.
            return org.apache.commons.lang3.reflect.ConstructorUtils.invokeConstructor(Class.forName(className), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an instance of " + className, e);
        }
    }
}
