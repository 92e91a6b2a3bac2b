/*
 * Declares an empty utility class with no members.
 */
package net.pellaro.android.Utils;

public class XmlUtils {
}
