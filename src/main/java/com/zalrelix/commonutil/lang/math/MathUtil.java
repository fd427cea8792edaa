package com.zalrelix.commonutil.lang.math;

/**
 * Static helpers for finiteness checks, integer bound lists, null-tolerant comparison, clamping,
 * rounding, base-2 logarithm and powers of two.
 */
public class MathUtil
{
	/** Powers of 10 for the small precisions of {@link #roundPrecision(float, int)} */
	private static final int[] POWERS_OF_TEN = {1, 10, 100, 1000, 10000, 100000, 1000000};

	/** Natural logarithm of 2 */
	public static final double LOG2 = Math.log(2.0);


/**
 * Is a Floating point number seems determinated - not "NaN" nor "Infinity"?
 * @param f is a float floating point
 * @return true if seems dereminated else false.
 */
public static final boolean isDeterminated(float f)
{
	// Both tests are needed: Float.isNaN is false for the infinities, and Float.isInfinite is
	// false for NaN.
	return ( false == Float.isNaN(f) && false == Float.isInfinite(f) );
}

/**
 * Is a Floating point number seems determinated, not "NaN" nor "Infinity"?
 * @param d is a double floating point
 * @return true if seems dereminated else false.
 */
public static final boolean isDeterminated(double d)
{
	return ( false == Double.isNaN(d) && false == Double.isInfinite(d) );
}

/**
 * Verify if an list of bounds of integers is coherent
 * @param listBound is an array of bounds, containing a subarray of minimum and maximum values of each bound;
 *        listBound[i][0]: minimum value (index 0) of a certain subarray (i)
 *        listBound[i][1]: maximum value (index 1) of a certain subarray (i)
 * @throws NullPointerException if there is a null listBound or one listBound[i]==null for any i.
 * @throws IllegalArgumentException if listBound is incoherent (an empty listBound, a listBound[i] with "length" != 2,
 *         a negative minimum value or a minimum value (listBound[i][0]) higher than the maximum (listBound[i][1])
 */
public static void checkListBound(final int[][] listBound) throws NullPointerException, IllegalArgumentException
{
	if ( null == listBound )
		throw new NullPointerException("listBound");

	// An empty list is refused here, whereas isInBound would accept it and return true for any
	// number.
	if ( 0 == listBound.length )
		throw new IllegalArgumentException("listBound is empty");

	for (int i=0; i<listBound.length; i++)
	{
		if ( null == listBound[i] )
			throw new NullPointerException("listBound[" + i + "] is null");

		if ( 2 != listBound[i].length )
			throw new IllegalArgumentException("length of listBound[" + i + "] isn't 2");

		// A bound whose minimum equals its maximum is accepted and admits exactly one value.
		if ( listBound[i][0] < 0 || listBound[i][0] > listBound[i][1] )
			throw new IllegalArgumentException("incorrect elements in"
					+ "listBound[" + i + "]");
	}// --for, to (int i=0; i<listBound.length; i++)

}// --/checkListBound ( listBound(NullPointerException,IllegalArgumentException) )


/**
 * Verify if a number is within every bound of the list of bounds of integers
 * @param nberVerify is the number to be verified against the bounds of array listBound
 * @param listBound is an array of bounds, containing a subarray of minimum and maximum values of each bound;
 *        listBound[i][0]: minimum value (index 0) of a certain subarray (i)
 *        listBound[i][1]: maximum value (index 1) of a certain subarray (i)
 * @return true if nberVerify lies within all the bounds of array listBound, else false.
 */
public static boolean isInBound(int nberVerify, int[][] listBound)
{
	// The number must lie inside every bound, not just one, so the list works as an intersection.
	// Nothing is validated here: a null list or a row shorter than 2 raises a runtime exception,
	// so check the list with checkListBound first.
	for (int i=0; i<listBound.length; i++)
		if ( listBound[i][0] > nberVerify || listBound[i][1] < nberVerify )
			return false;

	return true;
}


/**
 * Compare two long primitives.
 * @param l1 is the first long primitive
 * @param l2 is the second long primitive
 * @return value 0 if l1 == l2; -1 if l1 < l2; and 1 if l1 > l2.
 */
public static final int compare(long l1, long l2)
{
    // Uses plain comparisons instead of l1-l2, which can overflow. Long.MIN_VALUE - 1 wraps to
    // Long.MAX_VALUE and would report the wrong sign.
    return l1 < l2 ? -1 : (l1 != l2)? 1 : 0;
}//. /*compare(long, long)*/ */


/**
 * Compare two int primitives.
 * @param i1 is the first integer primitive
 * @param i2 is the second integer primitive
 * @return value 0 if i1 == i2; -1 if i1 < i2; and 1 if i1 > i2.
 */
public static final int compare(int i1, int i2)
{
    // Same rule as the long version: i1-i2 would overflow for Integer.MIN_VALUE - 1.
    return (i1 < i2) ? -1 : (i1 != i2)? 1 : 0;
}//. /*compare(int, int)*/ */


/**
 * Compare two object implementing {@link Comparable}.
 * <br />At the oposite of {@link Comparable} interface, this function supports null parameter.
 * @return value 0 if both are null;
 *         is objRight null, return {@link Integer#MAX_VALUE};
 *         is objLeft null, return {@link Integer#MIN_VALUE};
 *         else return the result of the comparaison implemented by {@link Comparable#compareTo(Object)}
 *         (i.e negative if objLeft<objRight, or positive if objLeft>objRight)
 */
public static final <T extends Comparable<T>> int compare(T objLeft, T objRight)
{
	int intCompare = 0;
	// A null sorts below any non-null value. Negating the result to reverse the order does not
	// work when only objLeft is null, since -Integer.MIN_VALUE is still Integer.MIN_VALUE.
	if ( null != objLeft && null != objRight )// Real comparaison possible
		intCompare = objLeft.compareTo(objRight);

	else// At least One of them is null
		intCompare = ( null != objLeft ) ? Integer.MAX_VALUE : (( null != objRight ) ? Integer.MIN_VALUE : 0);

	return intCompare;
}//. /*compare()*/


///////////////////////////
/// LIMITS VALUE IN RANGE
///////////////////////////

/**
 * Compute a double number in a range defined by two limits
 * @param number is a double primitive
 * @param min is the minimum limit of the range
 * @param max is the maximum limit of the range
 * @return double number according the following rules:
 *         a NaN number is a min limit of the range;
 *         else if number < min limit, then  min limit,
 *         else if number > max limit, then max limit,
 *         otherwise number limited to the range
 * @throws IllegalArgumentException if any of range limits is NaN or min>max 
 */
public static double limitInRange(double number, double min, double max) throws IllegalArgumentException
{
	// Infinite limits are accepted. When min equals max, every result is that value.
	if (Double.isNaN(min) || Double.isNaN(max) || min > max)
	{
		throw new IllegalArgumentException("Invalid range " + min + '-' + max);
	}
	
	// NaN is mapped to min before clamping. Without this, both comparisons below are false for
	// NaN, and NaN would be returned unchanged.
	if ( Double.isNaN(number) )
		number = min;
	
	return ( ( number > max ) ? max : ( ( number < min) ? min : number ) );
}//. --/limitInRange(double,double,double)


/**
 * Compute an integer number in a range defined by two limits
 * @param num is an integer
 * @param min is the minimum limit of the range
 * @param max is the maximum limit of the range
 * @return an integer following the rules:
 *         if num < min, then  min,
 *         if num > max, then  max,
 *         otherwise num (num in range)
 * @throws IllegalArgumentException if min>max
 */
public static int limitInRange(int num, int min, int max) throws IllegalArgumentException
{
	if (min > max)
	{
		throw new IllegalArgumentException("Invalid range " + min + '-' + max);
	}

	return ( ( num > max ) ? max : (( num < min) ? min : num) );
}//.--/limitInRange(int,int,int)



//////////////
// Arrays
//////////////

/**
 * Compare two byte arrays on the same length
 * @param buffer1 is the first bytes buffer
 * @param offset1 is the position to start compare on buffer1 (included)
 * @param buffer2 is the second bytes buffer
 * @param offset2 is the position to start compare on buffer2 (included)
 * @param length is the quantity of bytes that will be compared between buffers
 * @return true if buffer1 from offset1 and buffer2 from offset2 contain the same 'length' bytes else false
 * @throws NullPointerException if a byte buffer is null
 * @throws IllegalArgumentException if 'length' is negative or unsignificant (equals to 0), or
 *         if 'offsetX' is negative (X=1 or 2), or 'offsetX'+'length' is greater than bufferX size
 */
public static final boolean equalArray(byte[] buffer1, int offset1, byte[] buffer2, int offset2, int length)
								throws NullPointerException, IllegalArgumentException
{
	if ( null == buffer1 )
		throw new NullPointerException("array1");
	if ( null == buffer2 )
		throw new NullPointerException("array2");
	if ( length <= 0 )
		throw new IllegalArgumentException("Invalid length " + length);
	if ( offset1 < 0 )
		throw new IllegalArgumentException("Negative offset1: " + offset1);
	if ( buffer1.length < (offset1+length) )
		throw new IllegalArgumentException("Invalid offset/length1: "
												+ offset1 + '+' + length + '>' + buffer1.length);
	if ( offset2 < 0 )
		throw new IllegalArgumentException("Negative offset2: " + offset2);
	if ( buffer2.length < (offset2+length) )
		throw new IllegalArgumentException("Invalid offset/length2: "
												+ offset2 + '+' + length + '>' + buffer2.length);
	if ( buffer1 == buffer2 && offset1 == offset2 )// Strict same instance and same offsets
		return true;// In any cases return true

	else if ( null != buffer1 && null != buffer2 )
	{
		for (int i=0; i<length; i++)
			if ( buffer1[i+offset1] != buffer2[i+offset2] )
				return false;
	}

	else// At least one buffer is null
		return false;

	return true;
}//.----/equalArray(byte[],int,byte[],int,int)


/**
 * Compare two integers arrays (of equals or diffent length)
 * @param listInt1 is the first array of intergers
 * @param listInt2 is the second array of intergers
 * @return 0 if they have the same content (a same integer, at each same position in each array);
 *         otherwise the arrays are searched from left to right for the first differing value, and
 *         -1 is returned if the value of listInt1 is lower, or 1 if it is greater.
 *         If no difference is found in the common part, the shorter array is the lesser one.
 * @throws NullPointerException if any array is null
 */
public static final int compareArrays(int[] listInt1, int[] listInt2) throws NullPointerException
{
	if ( null == listInt1 )
		throw new NullPointerException("array1");

	else if ( null == listInt2 )
		throw new NullPointerException("array2");

	int valueComparison = 0;
	for (int i=0; i<listInt1.length && i<listInt2.length && 0==valueComparison; i++)
	{
		if ( listInt1[i] < listInt2[i] )
			valueComparison = -1;

		else if ( listInt1[i] > listInt2[i] )
			valueComparison = 1;
	}// --for, to (int i=0; i<listInt1.length && i<listInt2.length && 0==valueComparison; i++)

	if ( 0 == valueComparison )
	{// No difference found in the common part: the shorter array is the lesser one

		if ( listInt1.length < listInt2.length )
			valueComparison = -1;// listInt2 is longer

		else if ( listInt1.length > listInt2.length )
			valueComparison = 1;// listInt1 is longer
	}// --if ( 0 == valueComparison ) // No difference found -1 or 1 yet

	return valueComparison;
}//.----compareArrays(int[],int[]) *


////////////////
// ROUND
////////////////

/**
 * Round a float value at a specified number of decimal places
 * @param value the assumed float numeric value
 * @param precision the number of decimal places (values above 45 are treated as 45)
 * @return the rounded number of specified decimal places
 * @throws IllegalArgumentException if value is Infinity or a NaN or if precision is negative
 */
public static final float roundPrecision(float value, final int precision) throws IllegalArgumentException
{
	// Check if value is a determinated number and precision is possitive
	if ( false == isDeterminated(value) )
		throw new IllegalArgumentException("Cannot round not determinated " + value);

	// Rounded in double, so values past the int range keep their size. Halves round up: 2.5f
	// gives 3 and -2.5f gives -2.
	if ( precision < 0 )
		throw new IllegalArgumentException("Negative precision " + precision);

	else if ( 0 == precision )// Precision is zero (no decimal places)
		return (float) Math.floor(value + 0.5);


	///////////////////
	// Verify another precision value
	int precisionUsed = -1;
	// Above 45 the precision is clamped, so any larger value gives the same result as 45.
	if ( precision > 45 )// Cap the precision
		precisionUsed = 45;

	else// nicely required parameter
		precisionUsed = precision;

	// Compute precision and rounded it
	final double shift = ( ( precisionUsed < POWERS_OF_TEN.length ) ?
	                       (double) POWERS_OF_TEN[precisionUsed] : Math.pow(10, (double) precisionUsed) );
	// The product is computed in double because shift is a double. Example: 3.14159f with
	// precision 2 gives shift 100; 314.159 rounds to 314, and 314/100 = 3.14, which is then cast
	// to float. Precisions 1 to 6 come from POWERS_OF_TEN, larger ones from Math.pow.
	final float retValue = (float) (Math.floor((value * shift) + 0.5) / shift);

	return retValue;
}//. --/roundPrecision(float,int)


//////////////////////////////////////////////////
// Logarithm
//////////////////////////////////////////////////

/**
 * Calculate the logarithm to basis 2 of a value and return it.
 * @param value is a real value
 * @return Logarithm of basis 2 of value (or the not determinated natural logarithm as is)
 */
public static final double log2(double value)
{
	// Math.log gives NaN for negative input and -Infinity for 0, and these are returned without
	// division. Example: log2(8) = ln 8 / ln 2 = 3, up to floating-point rounding.
	double result = Math.log(value);

	if ( MathUtil.isDeterminated(result) )
		result /= LOG2;

	return result;
}//. /*log2()*/


//////////////////////////////////
///// POWER OF 2
//////////////////////////////////

/**
 * Find the nearest power of 2 whose magnitude is greater or equal to the magnitude of a value
 * (the sign of value is kept)
 * @param value is an integer value
 * @return power of 2 nearest of param value
 * @throws IllegalArgumentException if value is 0 or its magnitude is greater than 2^30
 */
public static final int pow2NearestCeil(int value) throws IllegalArgumentException
{
	// 1<<30 = 1073741824 is the largest power of two an int can hold, because a larger magnitude
	// would need 2^31, which overflows. The range is symmetric, so -(1<<30) is accepted and
	// returned as is.
	if ( value == 0 )// No power of 2 for 0
		throw new IllegalArgumentException("Nearest Power of 0 is undefined");

	else if ( value > (1<<30) || value < -(1<<30) )
		throw new IllegalArgumentException("Cannot find nearest power of " + value);

	boolean negative = false;
	if ( value < 0 )// Work on the magnitude
	{
		negative = true;
		value *= -1;// Value becomes possitive
	}

	// The decrement keeps exact powers of two unchanged: 8 becomes 7, the shifts fill its low bits
	// to 7, and the increment gives 8 again. For 5: 4 is 100b, which fills to 111b = 7, so the
	// result is 8.
	value--;
	value |= value>>1;
	value |= value>>2;
	value |= value>>4;
	value |= value>>8;
	// Shifts of 1, 2, 4, 8 and 16 copy the highest set bit into all 31 bits below it. An input of
	// 1 becomes 0, stays 0, and the increment returns 1.
	value |= value>>16;
	value++;

	// rollback negative
	if ( negative )
		value *= -1;// value negative again

    return value;
}//. /*pow2NearestCeil()*/

}// --MathUtil
