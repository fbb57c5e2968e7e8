package com.apptimize;

/**
 * The value that stands for a JSON null.
 */
class NullableValue {
}
