/*
 * Decodes a hex response by walking the field list that a JSON data ID map gives for one product,
 * family and group. Each field consumes its byte length from a running hex cursor, so the order of
 * the map's fields must match the response layout. Decoded values are gathered under their field
 * names into one JSON object, which is returned as text.
 */
package com.cc.ccdtdiagapp.utilities.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Decodes a response hex string with a data ID map.
 */
public class Mapper {

    /**
     * Walks the fields of mapJson[product][family][group] in order; each takes its "Length" bytes
     * from hex (no spaces). "UINT" gives the unsigned big-endian value, "ASCII" the text without
     * trailing NUL or spaces. Stops when the hex runs out. Returns
     * {"Parameters":{name:{"Value":v,"Unit":u}}}, Unit only where the map has one.
     */
    public String Parser(String mapJson, String product, String family, String group, String hex) {
        JsonObject fields = JsonParser.parseString(mapJson).getAsJsonObject()
                .getAsJsonObject(product).getAsJsonObject(family).getAsJsonObject(group);
        JsonObject parameters = new JsonObject();
        int position = 0;
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            JsonObject field = entry.getValue().getAsJsonObject();
            // Length counts bytes and each byte is two hex characters: a field of Length 2
            // starting at 0 ends at 4, and the next field starts there. Gson keeps object members
            // in insertion order, so the order in the map's text sets the byte order.
            int end = position + field.get("Length").getAsInt() * 2;
            if (end > hex.length()) {
                // A field that does not fully fit ends decoding; it and every later field are left
                // out rather than decoded from a short slice.
                break;
            }
            String part = hex.substring(position, end);
            position = end;

            JsonObject parameter = new JsonObject();
            if ("ASCII".equals(field.get("Type").getAsString())) {
                parameter.addProperty("Value", hexToText(part));
            } else {
                // Any Type other than "ASCII" is read as an unsigned hex number: "01F4" gives
                // "500". More than 16 hex characters (over 8 bytes) overflow and throw
                // NumberFormatException.
                parameter.addProperty("Value", Long.toUnsignedString(Long.parseUnsignedLong(part, 16)));
            }
            if (field.has("Unit")) {
                parameter.addProperty("Unit", field.get("Unit").getAsString());
            }
            parameters.add(entry.getKey(), parameter);
        }
        JsonObject result = new JsonObject();
        result.add("Parameters", parameters);
        return result.toString();
    }

    private static String hexToText(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // ISO-8859-1 maps each byte to exactly one char, so the trimming below works byte by byte:
        // "41420020" gives "AB", while leading and inner NULs or spaces are kept.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\0' || text.charAt(end - 1) == ' ')) {
            end--;
        }
        return text.substring(0, end);
    }
}
