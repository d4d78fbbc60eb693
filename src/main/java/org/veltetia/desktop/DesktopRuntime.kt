/*
 * Fixes the identity-byte offsets: the person id spans 16 up to 32, and the device id spans 32 up
 * to 48.
 */
package org.veltetia.desktop

// Layout of the identity bytes: a person id and a device id of ID_BYTES each.
private const val ID_BYTES: Int = 16
private const val IDENTITY_PERSON_START: Int = 16
private const val IDENTITY_PERSON_END: Int = 32
private const val IDENTITY_DEVICE_START: Int = 32
private const val IDENTITY_DEVICE_END: Int = 48
