/*
 * Stand-in for the BizFlow server client's string holder, an out parameter of its calls that the
 * stand-in leaves empty.
 */
package com.hs.bf.web.beans;

public class HWString {
}
