package com.parse;

/**
 * The state of a ParseObject that a ParseOperation is applied to.
 */
class ParseObjectState {
}
