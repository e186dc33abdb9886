/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.jalvatia.hound.net;

class HttpBase {

}
