/*
 * Raw TreeSet subclass adding nothing: sorted, duplicate-free, unchecked element types.
 */
package com.apptimize;

import java.util.TreeSet;

final class SortedIdSet2 extends TreeSet {

}
