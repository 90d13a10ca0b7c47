package com.braronex.karpigames;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Phone and PIN helpers: E.164 construction and validation, digit grouping for
 * display, and flag emoji for region codes.
 */
final class PhoneFormat {
    private PhoneFormat() {}

    // Messages shown for an invalid phone number or PIN.
    static final String INVALID_PHONE =
            "Enter your phone number with country code";
    static final String INVALID_PIN = "The PIN is six digits";

    // The number of digits in a complete PIN.
    static final int PIN_DIGITS = 6;

    /** E.164: a leading non-zero digit, 8-15 digits total. */
    private static final Pattern E164 = Pattern.compile("^\\+[1-9]\\d{7,14}$");

    /** Exactly six digits. */
    private static final Pattern PIN = Pattern.compile("^\\d{6}$");

    /** Non-digits stripped — pastes carry +, spaces, dashes. */
    static String digits(String text) {
        // Null gives "".
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /** "+" + dialCode + national, digits only. */
    static String e164(String dialCode, String national) {
        // No trunk digit is dropped. For example, ("+44", "07700 900123") gives "+4407700900123",
        // which is 13 digits.
        return "+" + digits(dialCode) + digits(national);
    }

    /** A complete number in E.164 shape. */
    static boolean validPhone(String phone) {
        // No normalisation happens here. Spaces or dashes fail the match.
        return phone != null && E164.matcher(phone).matches();
    }

    /** A PIN of exactly six digits, nothing else. */
    static boolean validPin(String pin) {
        return pin != null && PIN.matcher(pin).matches();
    }

    /**
     * "+" + dial code, a space, then the national digits grouped by the first pattern
     * whose sizes add up to their length, or in 3-digit chunks when none fits.
     */
    static String display(String dialCode, String national, int[][] patterns) {
        return "+" + digits(dialCode) + " " + group(digits(national), patterns);
    }

    /** Group digits: the matching pattern (e.g. [2,5,4] each size) when one fits,
     *  else 3-digit chunks — tail shaped so no group ever strands as a lone digit. */
    static String group(String digits, int[][] patterns) {
        if (patterns != null) {
            for (int[] pattern : patterns) {
                int total = 0;
                for (int size : pattern) {
                    total += size;
                }
                // The first pattern whose sizes add up to the length wins, so pattern order
                // matters.
                if (total == digits.length()) {
                    return join(digits, pattern);
                }
            }
        }
        // Four digits or fewer stay as one group.
        if (digits.length() <= 4) {
            return digits;
        }
        List<Integer> sizes = new ArrayList<>();
        int left = digits.length();
        while (left > 0) {
            int size = Math.min(3, left);
            sizes.add(size);
            left -= size;
        }
        int last = sizes.size() - 1;
        // A trailing single digit joins the group before it. For example, 7 digits goes from 3,3,1
        // to 3,4. Length is at least 5 here, so there are always two or more groups.
        if (sizes.get(last) == 1) {
            sizes.remove(last);
            sizes.set(last - 1, sizes.get(last - 1) + 1);
        }
        int[] shaped = new int[sizes.size()];
        for (int index = 0; index < shaped.length; index++) {
            shaped[index] = sizes.get(index);
        }
        return join(digits, shaped);
    }

    private static String join(String digits, int[] sizes) {
        StringBuilder out = new StringBuilder();
        int offset = 0;
        for (int size : sizes) {
            if (out.length() > 0) out.append(' ');
            // The sizes always add up to the length, so the substring never runs past the end.
            out.append(digits, offset, offset + size);
            offset += size;
        }
        return out.toString();
    }

    /** Regional-indicator flag emoji for a two-letter region code. */
    static String flag(String regionCode) {
        if (regionCode == null || regionCode.length() != 2) return "";
        StringBuilder out = new StringBuilder();
        for (char letter : regionCode.toUpperCase().toCharArray()) {
            // Maps 'A' (0x41) to U+1F1E6, the first regional indicator, and the rest of the
            // letters in order.
            out.appendCodePoint(0x1F1E6 + (letter - 'A'));
        }
        return out.toString();
    }
}
