/*
 * Empty final class: it declares no fields, methods or constructors of its own.
 */
package com.zendavel.qphoto.servermanager;

public final class EditServer$$ExternalSyntheticBackport0
{
}
