package com.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ParseOperationDecoder {

  private interface Decoder {
    ParseOperation decode(JSONObject object);
  }

  /**
   * Keyed by the "__op" string of the JSON form. decode fails for any type with no entry here.
   */
  static Map<String, Decoder> decoders = new HashMap<String, Decoder>();

  /**
   * Converts from the JSONObject representation of a ParseOperation into the
   * ParseOperation itself.
   * 
   * @throws RuntimeException
   *           if the JSON contains unsupported operations
   * @param operation
   *          the JSON representation of the operation
   * @return the ParseOperation represented by the JSON
   */
  static ParseOperation decode(JSONObject operation) {
    String op = operation.optString("__op");
    Decoder decoder = decoders.get(op);
    // An unregistered type throws rather than returning a null operation.
    if (decoder == null) {
      throw new RuntimeException("Unable to decode operation of type " + op);
    }
    return decoder.decode(operation);
  }

  /**
   * Copies the elements as they are stored, without decoding nested operations. The checked
   * JSONException is rethrown unchecked.
   */
  static ArrayList<Object> decodeList(JSONArray array) {
    ArrayList<Object> list = new ArrayList<Object>(array.length());
    for (int i = 0; i < array.length(); i++) {
      try {
        list.add(array.get(i));
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
    }
    return list;
  }

}
