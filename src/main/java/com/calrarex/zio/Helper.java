/*
 * Converts between integers and fixed-width upper-case hex text for the packet protocol, and
 * checks argument ranges by bit width. The hexN names give the bit width, so hex4 writes one
 * digit, hex8 two, hex16 four and hex32 eight. The intN parsers split a string into chunks of that
 * many bits. The range checks throw IllegalArgumentException naming the argument.
 */
package com.calrarex.zio;

import java.io.IOException;

class Helper {
    
    public static String int2hex(long value, int len) {
        // Builds a format such as "%04X" from len. The width is only a minimum, so 9 with len 4
        // gives "0009", but a value that needs more digits is not cut.
        return String.format(String.format("%%0%dX", len), value);
    }
    
    public static int xint(String hexStr) {
        // Throws NumberFormatException on an empty or non-hex string; Agent's parsers catch it and
        // throw ProtocolException instead.
        return Integer.valueOf(hexStr, 16);
    }
    
    public static long xlong(String hexStr) {
        return Long.valueOf(hexStr, 16);
    }
    
    public static String hex4(int num) {
        return int2hex(num, 1);
    }
    
    public static String hex8(int num) {
        return int2hex(num, 2);
    }
    
    public static String hex16(int num) {
        return int2hex(num, 4);
    }
    
    public static String hex32(long num) {
        return int2hex(num, 8);
    }
    
    public static String hex8(int[] nums) {
        StringBuffer hexStr = new StringBuffer();
        for (int i = 0; i < nums.length; ++i) {
            hexStr.append(hex8(nums[i]));
        }
        return hexStr.toString();
    }
    
    /**
     * One int per character, so "A3" gives [10, 3].
     */
    public static int[] int4(String hex4Str) {
        int len = hex4Str.length();
        int[] nums = new int[len];
        for (int i = 0; i < len; ++i) {
            String hexNibble = hex4Str.substring(i, i + 1);
            nums[i] = xint(hexNibble);
        }
        return nums;
    }
    
    public static int[] int8(String hex8Str) {
        // Integer division drops a trailing odd character, so "ABC" gives [171].
        int len = hex8Str.length() / 2;
        int[] nums = new int[len];
        for (int i = 0; i < len; ++i) {
            String hexByte = hex8Str.substring(i * 2, i * 2 + 2);
            nums[i] = xint(hexByte);
        }
        return nums;
    }
    
    public static int[] int16(String hex16Str) {
        // Likewise, any characters past the last full group of four are ignored.
        int len = hex16Str.length() / 4;
        int[] nums = new int[len];
        for (int i = 0; i < len; ++i) {
            String hexWord = hex16Str.substring(i * 4, i * 4 + 4);
            nums[i] = xint(hexWord);
        }
        return nums;
    }
    
    public static void check32(long num, String arg) {
        // The value passes only if masking it to its low 32 bits leaves it unchanged, so negative
        // values and values of 2^32 and up fail.
        if ((num & 0xFFFFFFFFL) != num) {
            String message = String.format("argument '%s' should be 32-bit", arg);
            throw new IllegalArgumentException(message);
        }
    }
    
    public static void check16(int num, String arg) {
        if ((num & 0xFFFF) != num) {
            String message = String.format("argument '%s' should be 16-bit", arg);
            throw new IllegalArgumentException(message);
        }
    }
    
    public static void check8(int num, String arg) {
        if ((num & 0xFF) != num) {
            String message = String.format("argument '%s' should be 8-bit", arg);
            throw new IllegalArgumentException(message);
        }
    }
    
    public static void check8(int[] nums, String arg) {
        for (int i = 0; i < nums.length; ++i) {
            if ((nums[i] & 0xFF) != nums[i]) {
                String message =
                    String.format("argument '%s' should be an array of 8-bit values",
                            arg);
                throw new IllegalArgumentException(message);
            }
        }
    }
    
    public static void check7(int num, String arg) {
        if ((num & 0x7F) != num) {
            String message = String.format("argument '%s' should be 7-bit", arg);
            throw new IllegalArgumentException(message);
        }
    }
    
    public static void check5(int num, String arg) {
        // Accepts 0 to 31, the bit positions of a 32-bit port.
        if ((num & 0x1F) != num) {
            String message = String.format("argument '%s' should be less than 32", arg);
            throw new IllegalArgumentException(message);
        }
    }
    
    public static void check1(int num, String arg) {
        // Only 0 and 1 pass.
        if ((num & 0x01) != num) {
            String message = String.format("argument '%s' should be 1 or 0", arg);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Always throws, using e.toString() as the single %s argument of fmt.
     */
    public static void throwProtocol(String fmt, IOException e)
            throws ProtocolException {
        String message = String.format(fmt, e.toString());
        throw new ProtocolException(message);
    }
}
