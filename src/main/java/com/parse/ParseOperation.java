package com.parse;

import org.json.JSONException;

/**
 * A pending change to one key of a ParseObject. It can be encoded as JSON, folded into the
 * operation queued before it for the same key, or applied locally to get an estimated value.
 */
interface ParseOperation {
  /**
   * Converts the ParseOperation into something that can be converted to JSON.
   * 
   * @return something that can be converted to JSON
   * @throws JSONException
   */
  Object encode() throws JSONException;

  /**
   * Merges this ParseOperation with an existing ParseOperation to produce a new
   * ParseOperation.
   * 
   * @param previous
   *          The most recent ParseOperation that has been queued in front of
   *          this operation for the same key.
   * @return A new ParseOperation to replace both this operation and the
   *         previous operation, or a ParseOperation representing the composition
   *         of the operations.
   */
  ParseOperation mergeWithPrevious(ParseOperation previous);

  /**
   * Applies the ParseOperation to produce a new estimated value.
   * 
   * @param oldValue
   *          The current estimated value stored in ParseObject for the key on
   *          which this operation is being performed.
   * @param object
   *          The ParseObjectState that is being used, in case the operation
   *          needs additional information.
   * @param key
   *          The key that this operation is performed on.
   * @return A new estimated value to store in the ParseObject.
   */
  Object apply(Object oldValue, ParseObjectState object, String key);
}
