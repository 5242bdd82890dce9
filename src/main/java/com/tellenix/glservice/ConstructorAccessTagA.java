package com.tellenix.glservice;

/**
 * An empty class whose sole purpose is to be the type of an unused parameter
 * to generated access constructors.
 */
class ConstructorAccessTagA {
}
