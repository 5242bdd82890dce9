/*
 * An empty package-private class with no members or behavior.
 */
package com.tellenix.glservice.interceptors;

class NoOpHolder {
}
