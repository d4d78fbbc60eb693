/*
 * Bundles a profile config with its wire and identity bytes, checking on construction that the
 * config is valid and desktop-class, the identity has 112 bytes and the wire has one of the two
 * accepted vault sizes.
 */
package org.veltetia.desktop.storage

import org.veltetia.core.ProfileConfig
import org.veltetia.core.PublicClientState

data class DesktopProfile(
    val config: ProfileConfig,
    val wire: ByteArray,
    val identity: ByteArray,
    val state: PublicClientState = PublicClientState(),
) {
    init {
        config.validate()
        require(config.deviceClass == "desktop")
        require(identity.size == 112)
        require(vaultSizeValid(wire.size))
    }

    companion object {
        const val VAULT_VERSION_OFFSET: Int = 4
        const val VAULT_V1_BYTES: Int = 300
        const val VAULT_V2_BYTES: Int = 2830
        fun vaultSizeValid(size: Int): Boolean = size == VAULT_V1_BYTES || size == VAULT_V2_BYTES
    }
}
