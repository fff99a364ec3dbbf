/*
 * Stand-in for the speakers' wire format, which lives in the native library behind
 * com.solrovia.playfi.sdk.controller.SSLSocketJNI (not available). Used by both ends that stand in
 * for it: ShadowSSLSocketJNI (the app's side) and StandInSpeaker (the speaker's side).
 *
 * One message is one text line: "PFSI <n> <field 1> ... <field n>", each field URL-encoded (UTF-8),
 * so a field never holds a space or a line break. A line is complete when it carries exactly the
 * n fields it announces. Message codes are the ordinals of sdk.controller.MessageType, as
 * SSLSocketJNI.getCommand reads them; request/response exchanges that have no MessageType are
 * named by their native method.
 */
package com.solrovia.playfi.stubs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class StandInWire {
    private static final String MAGIC = "PFSI";
    private static final String UTF8 = "UTF-8";

    private StandInWire() {
    }

    /** Joins the fields into one message line, without the line end. A null field is sent empty. */
    public static String encode(String... fields) {
        StringBuilder line = new StringBuilder(MAGIC).append(' ').append(fields.length);
        try {
            for (String field : fields) {
                line.append(' ').append(URLEncoder.encode(field == null ? "" : field, UTF8));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return line.toString();
    }

    /** Whether the line is a whole message: the magic word and exactly the announced field count. */
    public static boolean isComplete(String line) {
        return decode(line) != null;
    }

    /** The fields of a message line, or null when the line is not a whole message. */
    public static String[] decode(String line) {
        if (line == null) {
            return null;
        }
        String text = line;
        while (text.endsWith("\n") || text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        String[] parts = text.split(" ", -1);
        if (parts.length < 2 || !MAGIC.equals(parts[0])) {
            return null;
        }
        int count;
        try {
            count = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        if (count < 0 || count != parts.length - 2) {
            return null;
        }
        String[] fields = new String[count];
        try {
            for (int i = 0; i < count; i++) {
                fields[i] = URLDecoder.decode(parts[i + 2], UTF8);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
        return fields;
    }

    /** The wire code of a message: the ordinal of the MessageType constant of that name. */
    public static int code(String messageType) {
        try {
            Class<?> type = Class.forName("com.solrovia.playfi.sdk.controller.MessageType");
            for (Object constant : type.getEnumConstants()) {
                Enum<?> value = (Enum<?>) constant;
                if (value.name().equals(messageType)) {
                    return value.ordinal();
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no MessageType " + messageType);
    }

    /** The wire code of a message as the decimal text SSLSocketJNI.getCommand parses. */
    public static String codeText(String messageType) {
        return Integer.toString(code(messageType));
    }
}
