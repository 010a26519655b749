/*
 * Stand-in for the chat SDK's Attributes: a JSON value (object, array, string, number or boolean)
 * kept on a message or participant, or none.
 */
package com.twilio.conversations;

import org.json.JSONArray;
import org.json.JSONObject;

public class Attributes {
  private final Object value;

  public Attributes() {
    value = null;
  }

  public Attributes(JSONObject value) {
    this.value = value;
  }

  public Attributes(JSONArray value) {
    this.value = value;
  }

  public Attributes(String value) {
    this.value = value;
  }

  public Attributes(Number value) {
    this.value = value;
  }

  public Attributes(boolean value) {
    this.value = value;
  }

  public JSONObject getJsonObject() {
    return value instanceof JSONObject ? (JSONObject) value : null;
  }

  public JSONArray getJsonArray() {
    return value instanceof JSONArray ? (JSONArray) value : null;
  }

  public String getString() {
    return value instanceof String ? (String) value : null;
  }

  public Number getNumber() {
    return value instanceof Number ? (Number) value : null;
  }

  public Boolean getBoolean() {
    return value instanceof Boolean ? (Boolean) value : null;
  }

  /** The value as JSON text. */
  @Override
  public String toString() {
    return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
  }
}
