/*
 * Holds shared fixed values: gender strings, time and unit conversion factors, decimal byte sizes
 * and sentinel values for unset numbers. Every field is static final, and the private constructor
 * prevents instances.
 */
package com.ralvodor.lib;

/**
 * Collection of constants
 */
public class Constants {
	private Constants() {} 
	
	// GENDER RELATED VALUES
    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";
    
    // UNIT CONVERSION Constants
    public static final int SECONDS_PER_MINUTE = 60;
    public static final int MS_PER_SECOND = 1000;
    /**
     * Derived from the two factors above: 1000 × 60 = 60000.
     */
    public static final int MS_PER_MINUTE = MS_PER_SECOND * SECONDS_PER_MINUTE;
    public static final int MINUTES_PER_HOUR = 60;
    public static final int HOURS_PER_DAY = 24;
    public static final int DAYS_IN_WEEK = 7;
    public static final int ONE_SECOND_IN_MS = 1000;
    /**
     * Evaluated in int arithmetic before widening to long; 86,400,000 fits in an int.
     */
    public static final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;
    public static final float POUNDS_PER_KILOGRAM = 2.2046225f;
    public static final long NANOSECONDS_PER_SECOND = 1000000000;
    public static final long NANOSECONDS_PER_MS = 1000000;
    /**
     * Byte sizes are decimal (powers of 1000), not binary. Values past the int range need the L
     * suffix.
     */
    public static final long ONE_GIGABYTE_IN_BYTES = 1000000000;
    public static final long TWO_GIGABYTES_IN_BYTES = 2000000000L;
    public static final long EIGHT_GIGABYTES_IN_BYTES = 8000000000L;
    public static final long THIRTY_TWO_GIGABYTES_IN_BYTES = 32000000000L;
    public static final long ONE_HUNDRED_MEGABYTES_IN_BYTES = 100000000;
    public static final long FIVE_HUNDRED_MEGABYTES_IN_BYTES = 500000000;
    public static final long ONE_MEGABYTE_IN_BYTES = 1000000;
    public static final long ONE_KILOBYTE_IN_BYTES = 1000;
    
    public static final Float UNDEFINED_FLOAT = Float.MIN_VALUE;
    /**
     * Sentinel for an unset int. A real value equal to Integer.MIN_VALUE cannot be told apart from
     * it.
     */
    public static final int UNDEFINED_INT = Integer.MIN_VALUE;
    public static final int CENTS_PER_DOLLAR = 100;
}
