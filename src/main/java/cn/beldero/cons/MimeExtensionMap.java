/*
 * Named map type from a MIME type string to a file extension.
 */
package cn.beldero.cons;

import java.util.HashMap;

public final class MimeExtensionMap extends HashMap<String, String> {
}
