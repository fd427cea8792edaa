/*
 * Represents a version as two to eight non-negative ints plus an optional text identifier, ordered
 * by the numbers first and then by the identifier. Values come from the public constructors, which
 * validate through the private constructor, or from two parsers: parseVersion for plain dotted
 * strings and parseVersionJre for Java runtime strings such as 1.8.0_292. Both parsers turn
 * validation failures into ParseException. The shared UNKNOWN instance skips validation and is
 * recognised by identity in isUnknown, compareTo and toString.
 */
package com.zalrelix.commonutil.system;

import com.zalrelix.commonutil.lang.math.MathUtil;

import java.text.ParseException;
import java.util.IllegalFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version>
{

    private static final Pattern VERSION_PATTERN;
    public static final Version UNKNOWN;
    public static final Version VERSION_1_5, VERSION_1_6;
    public static final int SIZE_MIN = 2, SIZE_MAX = 8;

    static {
        // Requires exactly three dot-separated numbers, then an optional _number and an optional
        // -suffix: "1.8.0_292-ea" gives groups 1, 8, 0, "292" and "ea", and groups 4 and 5 are
        // null when their part is absent.
        VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:_(\\d+)|)(?:-(.+)|)", Pattern.UNICODE_CASE);
        // check is false because {0, 0} would fail the all-zero rule, which keeps this instance
        // distinct from any value a caller can build.
        UNKNOWN = new Version(new int[]{0, 0}, null, false, false);
        VERSION_1_5 = new Version(1, 5, 0);
        VERSION_1_6 = new Version(1, 6, 0);
    }

    private final int[] numbers;
    private final String identifier;

    /**
     * check turns on the count, sign and all-zero validation, and copy decides whether the
     * caller's array is cloned or stored as given.
     */
    private Version(int[] numbers, String identifier, boolean check, boolean copy)
            throws IllegalArgumentException
    {
        if (check) {
            if (null == numbers) {
                throw new NullPointerException("VersionNumbers");
            }

            // A count outside 2 to 8 is rejected, so a single number such as {1} throws here.
            if ((numbers.length < SIZE_MIN) || (numbers.length > SIZE_MAX)) {
                throw new IllegalArgumentException("Numbers count out of range " + SIZE_MIN + '-' + SIZE_MAX + numbers.length);
            }

            int digit;
            int valid = 0;
            for (int i = 0; i < numbers.length; ++i) {
                digit = numbers[i];

                if (digit < 0) {
                    throw new IllegalArgumentException("Negative version number: " + digit + " on pos=" + i);
                }

                if (digit > 0) {
                    ++valid;
                }

            }

            // At least one number must be positive: {0, 0, 0} is rejected while {0, 0, 1} passes.
            if (valid <= 0) {
                throw new IllegalArgumentException("All version numbers are 0");
            }

        }

        // Copying keeps later changes to a caller-owned array from altering this version.
        if (copy) {
            this.numbers = new int[numbers.length];
            System.arraycopy(numbers,  0,  this.numbers,  0,  numbers.length);
        } else {
            this.numbers = numbers;
        }

        // The identifier is trimmed, and a blank one is stored as null, so "  " and null behave
        // alike in compareTo, equals and toString.
        if (null != identifier) {
            identifier = identifier.trim();
            this.identifier = (identifier.length() > 0) ? identifier : null;
        } else {
            this.identifier = null;
        }
    }

    /**
     * The only public constructor that takes a caller's array, so it asks for a copy.
     */
    public Version(int[] numbers, String identifier)
            throws IllegalArgumentException, NullPointerException
    {
        this(numbers, identifier, true, true);
    }

    public Version(int major, int minor, int bugfix, int patch, String identifier)
            throws IllegalArgumentException
    {
        // The array is created here and never escapes, so it is stored without copying.
        this(new int[]{major, minor, bugfix, patch}, identifier, true, false);
    }

    public Version(int major, int minor, int bugfix, String identifier)
            throws IllegalArgumentException
    {
        this(new int[]{major, minor, bugfix}, identifier, true, false);
    }

    public Version(int major, int minor, int bugfix, int patch)
            throws IllegalArgumentException
    {
        this(new int[]{major, minor, bugfix, patch}, null, true, false);
    }

    public Version(int major, int minor, int bugfix)
            throws IllegalArgumentException
    {
        this(new int[]{major, minor, bugfix}, null, true, false);
    }

    public final boolean isUnknown()
    {
        return this == Version.UNKNOWN;
    }

    public final int getSize()
    {
        return this.numbers.length;
    }

    public final int getNumberOn(int pos)
            throws IllegalArgumentException
    {
        if (pos < 0) {
            throw new IllegalArgumentException("Negative position " + pos);
        }

        // Positions past the end read as 0, so getNumberOn(3) on 1.6.0 returns 0; only negative
        // positions throw.
        return pos >= this.numbers.length ? 0 : this.numbers[pos];
    }

    public final int[] getAsList()
    {
        // Returns a copy so callers cannot change the stored numbers.
        final int[] arr = new int[this.numbers.length];
        System.arraycopy(this.numbers, 0, arr, 0, this.numbers.length);
        return arr;
    }

    public final int getMajor()
    {
        return getNumberOn(0);
    }

    public final int getMinor()
    {
        return getNumberOn(1);
    }

    public final String getIdentifier()
    {
        return this.identifier;
    }

    @Override
    public int compareTo(Version that)
    {
        if (this == that) {
            return 0;
        }

        // UNKNOWN sorts below every other version, and any real version sorts above null and above
        // UNKNOWN.
        if (this == Version.UNKNOWN) {
            return -1;
        }

        if ((null == that) || (Version.UNKNOWN == that)) {
            return 1;
        }
        int dif = MathUtil.compareArrays(this.numbers, that.numbers);
        if (0 == dif) {
            // When the numbers tie, a version without an identifier sorts first, so 1.6.0 comes
            // before 1.6.0-beta; two identifiers compare as strings.
            if (null == this.identifier) {
                dif = (null == that.identifier) ? 0 : -1;
            } else if (null == that.identifier) {
                dif = 1;
            } else {
                dif = this.identifier.compareTo(that.identifier);
            }

        }

        // The result is reduced to -1, 0 or 1.
        if (dif < 0) {
            dif = -1;
        } else if (dif > 0) {
            dif = 1;
        }

        return dif;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (false == obj instanceof Version) {
            return false;
        }

        Version that = (Version)obj;

        // Equality follows compareTo, so two versions are equal exactly when compareTo returns 0.
        return 0 == compareTo(that);
    }

    @Override
    public int hashCode()
    {
        // Folds the numbers with multiplier 31 and then the identifier: 1.6.0 gives (1*31+6)*31+0
        // = 1147, then 31*1147 + 0 = 35557.
        int result = this.numbers[0];
        for (int i = 1; i < this.numbers.length; ++i) {
            result = 31 * result + this.numbers[i];
        }
        return 31 * result + (null != this.identifier ? this.identifier.hashCode() : 0);
    }

    @Override
    public String toString()
    {
        if (isUnknown()) {
            return "Unknown";
        }

        final StringBuilder sb = new StringBuilder(this.numbers.length * 3);
        sb.append(this.numbers[0]);
        for (int i = 1; i < this.numbers.length; ++i) {
            sb.append('.').append(this.numbers[i]);
        }
        if (null != this.identifier) {
            sb.append('-').append(this.identifier);
        }
        return sb.toString();
    }

    public String toString(String format)
            throws IllegalFormatException
    {
        if (isUnknown()) {
            return "Unknown";
        }

        // The arguments are the numbers in order, followed by the identifier if there is one; with
        // format "%d.%d" the version 1.6.0 prints "1.6", because String.format ignores extra
        // arguments.
        Object[] args = new Object[this.numbers.length + (null != this.identifier ? 1 : 0)];
        for (int i = 0; i < this.numbers.length; ++i) {
            args[i] = this.numbers[i];
        }
        if (null != this.identifier) {
            args[(args.length - 1)] = this.identifier;
        }
        return String.format(format, args);
    }

    public final static Version parseVersion(String s)
            throws ParseException, NullPointerException
    {
        if (null == s) {
            throw new NullPointerException("version string");
        }
        // String.split drops trailing empty strings, so "1.2." would otherwise parse as 1.2; this
        // check rejects it first.
        if (s.endsWith(".")) {
            throw new ParseException("Invalid version separation: " + s, 0);
        }
        // A doubled dot such as "1..2" yields an empty middle item, which the loop rejects with
        // offset 1.
        String[] items = s.split("\\.");
        // Too few items are not checked here; the constructor rejects them and the catch below
        // wraps the error.
        if (items.length > SIZE_MAX) {
            throw new ParseException("Numbers count out of range " + SIZE_MIN + '-' + SIZE_MAX + ": " + s, 0);
        }
        int version = 0;
        final int[] numbers = new int[items.length];
        for (String si : items) {
            if (si.length() <= 0) {
                throw new ParseException("Empty subversion " + s + " on " + version, version);
            }
            try {
                // Integer.parseInt accepts a leading sign, so "-1.2" parses here and then fails
                // the constructor's negative check.
                numbers[version] = Integer.parseInt(si);
                ++version;
            } catch (NumberFormatException ex) {
                throw new ParseException("Invalid version string " + s + ": " + ex, version);
            }
        }

        try {
            // The array is local to this method, so it is stored without copying.
            return new Version(numbers, null, true, false);
        } catch (IllegalArgumentException ex) {
            ParseException pe = new ParseException("Invalid version string" + s, 0);
            pe.initCause(ex);
            throw pe;
        }
    }

    public final static Version parseVersionJre(String s)
            throws ParseException, NullPointerException
    {
        if (null == s) {
            throw new NullPointerException("version string");
        }
        
        Matcher m = VERSION_PATTERN.matcher(s);

        if (!m.matches()) {
            throw new ParseException("String does not match version pattern: " + s, 0);
        }

        // These parses sit outside the try, so a group too large for an int throws
        // NumberFormatException out of this method rather than ParseException.
        final int major = Integer.parseInt(m.group(1));
        final int minor = Integer.parseInt(m.group(2));
        final int bugfix = Integer.parseInt(m.group(3));
        final String up = m.group(4);
        final String identifier = m.group(5);


        try {
            Version v;
            // Group 4 is only set when an underscore part is present; without it the version has
            // three numbers, and with it the number becomes the fourth.
            if ((null == up) || (up.length() <= 0)) {
                v = new Version(major, minor, bugfix, identifier);
            } else {
                int patch = null != up ? Integer.parseInt(up) : 0;
                v = new Version(major, minor, bugfix, patch, identifier);
            }
            return v;
        } catch (IllegalArgumentException ex) {
            ParseException pe = new ParseException("Invalid version string" + s, 0);
            pe.initCause(ex);
            throw pe;
        }
    }
}
