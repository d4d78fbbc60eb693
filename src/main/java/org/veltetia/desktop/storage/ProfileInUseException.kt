/*
 * Exception with a fixed message saying the profile is open in another instance.
 */
package org.veltetia.desktop.storage

class ProfileInUseException : IllegalStateException("El perfil está abierto en otra instancia.")
