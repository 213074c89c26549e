/*
 * Scales a hash rate in H/s down by repeated division by 1000, then returns it as text with a
 * unit, as a rounded number without a unit, or as the unit alone. hashToReal goes the other way by
 * appending zeros. Every function is a stateless companion member that redoes the scaling itself,
 * so they can be called in any order.
 */
package com.ixvebex.swap

import java.text.NumberFormat
import java.util.Locale

class HashrateCounter {

    companion object {

        /**
         * Divides by 1000 until the value is at most 1000 and adds the unit for the number of
         * steps. For example, 1,234,567 becomes "1.23 MH/s". Values up to 1000 get no unit, and
         * more than six steps leave the result empty.
         */
        public fun convertHashrateToString(hashrate: Float): String {

            var h = hashrate;
            // The UK locale fixes '.' as the decimal separator and ',' for grouping, whatever the
            // device locale.
            var format: NumberFormat = NumberFormat.getNumberInstance(Locale.UK);
            format.setMaximumFractionDigits(2);
            var result: String = "";
            var k: Int = 0;
            if (h <= 1000) {
                result += format.format(h);
            } else {

                // Each pass divides by 1000 and counts it in k, so 5,000,000,000 takes three
                // passes to reach 5, and k = 3 picks GH/s.
                while (h > 1000) {
                    h /= 1000f;
                    k++;
                }


                when (k) {
                    1 -> result += format.format(h) + " kH/s";
                    2 -> result += format.format(h) + " MH/s";
                    3 -> result += format.format(h) + " GH/s";
                    4 -> result += format.format(h) + " TH/s";
                    5 -> result += format.format(h) + " PH/s";
                    6 -> result += format.format(h) + " EH/s";
                }
            }
            return result;
        }

        /**
         * Uses the same scaling but returns the number without its unit. Parsing the UK-formatted
         * text, without grouping, is what rounds it to two decimals.
         */
        public fun convertHashToDouble(hashrate: Float): Double {
            var h = hashrate;
            var format: NumberFormat;
            var result = 0.0;
            var k: Int = 0;
            // Exactly 1000 takes the else branch, but the loop never runs, which leaves k = 0;
            // that is why the when below lists 0.
            if (h < 1000) {
                result = h.toDouble();
            } else {

                while (h > 1000) {
                    h /= 1000f;
                    k++;
                }
                format = NumberFormat.getNumberInstance(Locale.UK);
                format.setMaximumFractionDigits(2);
                format.setGroupingUsed(false);


                when (k) {
                    0, 1 -> result = format.format(h).toDouble();
                    2 -> result = format.format(h).toDouble();
                    3 -> result = format.format(h).toDouble();
                    4 -> result = format.format(h).toDouble();
                    5 -> result = format.format(h).toDouble();
                    6 -> result = format.format(h).toDouble();
                }
            }
            return result;
        }

        /**
         * This uses the same scaling and two-decimal parse as convertHashToDouble, but returns a
         * Float and sets no limit on steps, so 3,456,789,000 returns 3.46 with no sign that the
         * value is in GH/s.
         */
        public fun convertHashToFloat(hashrate: Float): Float {
            var h = hashrate;
            var format: NumberFormat;
            var result = 0f;
            if (h < 1000) {
                result = h;
            } else {

                while (h > 1000) {
                    h /= 1000f;
                }
                format = NumberFormat.getNumberInstance(Locale.UK);
                format.setMaximumFractionDigits(2);
                format.setGroupingUsed(false);

                result = format.format(h).toFloat();
            }

            return result;
        }

        /**
         * This returns only the unit that convertHashrateToString would append. Below 1000 it
         * returns the number through Float's toString instead, so 500 gives "500.0". Exactly 1000
         * gives an empty string, because k stays 0.
         */
        public fun determHashName(hashrate: Float): String {
            var h = hashrate;
            var result: String = "";
            var k: Int = 0;
            if (h < 1000) {
                result = "" + h;
            } else {
                while (h > 1000) {
                    h /= 1000f;
                    k++;
                }
                when (k) {
                    1 -> result = "kH/s";
                    2 -> result = "MH/s";
                    3 -> result = "GH/s";
                    4 -> result = "TH/s";
                    5 -> result = "PH/s";
                    6 -> result = "EH/s";
                }
            }
            return result;
        }

        /**
         * This appends 9, 12 or 15 zeros for GH/s, TH/s or PH/s, so "5" with "TH/s" gives
         * "5000000000000". Any other unit gives an empty string.
         */
        public fun hashToReal(value: String, power: String): String {
            var result = "";
            when (power) {
                "TH/s" -> result = value + "000000000000";
                "GH/s" -> result = value + "000000000";
                "PH/s" -> result = value + "000000000000000";
            }
            return result;
        }
    }
}
