/*
 * Holds an empty public class with no members.
 */
package com.zendavel.qphoto.wrapper.stationapi;

public class PSWrapperDefineValue {
}
